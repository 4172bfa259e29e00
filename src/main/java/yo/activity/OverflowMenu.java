/*
 * Builds and shows an overflow popup menu over the main content, and routes row taps by item id to
 * host navigation, dialogs, analytics events and external intents. Each showMenu call rebuilds the
 * row list from unlock state, remote config flags, debug flags, location and wallpaper support. A
 * MenuAdapter renders the shared items list into four row layouts. The constructor registers an
 * orientation listener, and init posts a weather-change subscription to the core's thread queue;
 * release undoes both and clears host, so nothing that reaches host may run after it. Cloud
 * conditions are read on that queue and the resulting flag is posted to the system task runner,
 * where showSurprises reads it to offer an extra entry in a separate surprises dialog.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.AnalyticsEvents;
import rs.lib.SystemContext;
import rs.lib.android.util.PackageUtils;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.DrawableUtils;
import rs.lib.calendar.Strings;
import rs.lib.thread.TimedDispatcher;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.SignalEvent;
import rs.lib.widget.PopupUtil;

import yo.app.AppCore;
import yo.app.R;
import yo.app.controller.AppViewController;
import app.norvatro.FootballGame;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.YoHost;
import yo.host.ui.DummyAdapter;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.BuildDefaults;
import yo.host.settings.HostModel;
import yo.host.settings.UnlockManager;
import yo.host.options.DebugOptions;
import yo.host.options.GeneralOptions;
import yo.host.options.OfferPrefs;
import yo.host.ui.PaidFeatureDialog;
import yo.host.ui.StoreHelper;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationUtil;

/**
 * Also acts as the click listener for the three header buttons in the popup layout.
 */
public class OverflowMenu implements View.OnClickListener {
    /**
     * Owning fragment; every UI, controller and navigation call goes through it, and release sets
     * it to null.
     */
    private MainFragment host;
	/**
	 * Replaced by buildItems on each showMenu; the adapter and the item click listener both look
	 * rows up by their position in this list.
	 */
	private ArrayList<MenuItem2> items;
	/**
	 * Non-null while a menu is shown; showMenu refuses to open a second one, and closePopup clears
	 * it.
	 */
	private PopupWindow popup;
	private ListView menuList;
	/**
	 * Last orientation seen by orientationListener; it starts at 0 (ORIENTATION_UNDEFINED), so the
	 * first configuration event with a real orientation counts as a change.
	 */
	private int orientation;
	/**
	 * Core thread controller taken in init; it is null before init and after release, and the
	 * clouds code checks for that before touching the model.
	 */
	private TimedDispatcher taskQueue;
	/**
	 * Built on the first Debug tap and reused afterwards.
	 */
	private Dialog debugDialog;
	private DebugMenuDialog dialogBuilder;
	/**
	 * Created together with surpriseAdapter on the first showSurprises; later calls only refill
	 * the adapter.
	 */
	private Dialog surpriseDialog;
	private DummyAdapter surpriseAdapter;
	/**
	 * Kept in a field so release can remove this same instance from the weather onChange signal.
	 */
	private EventListener<Event> cloudsListener = (Event event) -> {
        onCloudsChanged(event);
    };
	/**
	 * Set once subscribeClouds has added the listener, so release removes it only if it was
	 * actually added.
	 */
	private boolean cloudsListening = false;
	/**
	 * Written only through setAmelieEnabled on the system task runner and read by showSurprises.
	 */
	private boolean amelieEnabled = false;

	public OverflowMenu(MainFragment host) {
        this.host = host;
		// Paired with the removal in release; without that removal the listener stays registered
		// with the activity.
		host.getMainActivity().configurationEvents.add(orientationListener);
	}
	
	public void release() {
		host.getMainActivity().configurationEvents.remove(orientationListener);
		if (cloudsListening) {
			cloudsListening = false;
			// If release runs before the posted subscription, subscribeClouds later finds
			// taskQueue null and never subscribes, so there is nothing to remove.
			host.getMainController().getModel().getMomentModel().weather.onChange.remove(cloudsListener);
		}
		if (dialogBuilder != null) {
			dialogBuilder = null;
		}
		// With taskQueue null, any still-queued subscribeClouds or updateCloudsState call returns
		// early.
		taskQueue = null;
		host = null;
	}
	
	/**
	 * Must run before any click path that uses taskQueue or dialogBuilder; the subscription is
	 * posted so the weather model is first read on the core's own queue.
	 */
	void init() {
        RewardedVideoAppController core = host.getMainController();
        dialogBuilder = new DebugMenuDialog(core);
		taskQueue = core.getThreadController();
		taskQueue.post(() -> {
            subscribeClouds(core);
            // The queue takes a Kotlin function returning Unit, hence the explicit Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
	}
	
	private void subscribeClouds(RewardedVideoAppController core) {
		if (taskQueue == null) return;
		if (taskQueue.isDisposed()) return;
		// Reads the current clouds once before subscribing, so the flag is right even if no change
		// event ever fires.
		updateCloudsState();
		cloudsListening = true;
		core.getModel().getMomentModel().weather.onChange.add(cloudsListener);
	}

	public void showMenu() {
		// Items are rebuilt before the already-open check, so each call reflects current unlock,
		// config and location state.
		buildItems();
		
		if (popup != null) {
			DebugLog.failWithMessage("Popup menu is already open");
			return;
		}
		
		// Asserts the call is on the system task runner's thread, since view and popup work
		// follows.
		SystemContext.getInstance().taskRunner.checkThread();
		LayoutInflater inflater = (LayoutInflater) host.getActivity().getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent because the popup window will host it.
		View layout = inflater.inflate(R.layout.overflow_menu_layout, null);

		layout.findViewById(R.id.refresh).setOnClickListener(this);
		layout.findViewById(R.id.alarm).setOnClickListener(this);
		layout.findViewById(R.id.surprise).setOnClickListener(this);

		menuList = layout.findViewById(R.id.overflow_menu_list);

		// measureWidth drives this same adapter to find the widest row.
		MenuAdapter adapter = new MenuAdapter();
		menuList.setAdapter(adapter);
		
		menuList.setOnItemClickListener(menuItemClickListener);

		int w = measureWidth(host.getActivity(), adapter);
		// Adds 5% over the widest row; a 200 px widest row gives a 210 px list.
		menuList.getLayoutParams().width = (int)(w * 1.05f);
		
		popup = new PopupWindow(host.getActivity());
		popup.setContentView(layout);
		// The fixed 500 sizes give way to the WRAP_CONTENT layout mode set below, so the window
		// follows the list's measured size.
		popup.setWidth(500);
		popup.setHeight(500);
		popup.setFocusable(true);

		popup.setBackgroundDrawable(host.getActivity().getResources().getDrawable(R.drawable.overflow_rect));
		
		// Together with focusable, a touch outside or the back key dismisses the popup, which
		// reaches closePopup through the dismiss listener.
		popup.setOutsideTouchable(true);

		PopupUtil.setElevation(popup, 8.0F);

		popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setOnDismissListener(() -> {
            onPopupDismiss();
        });

		// Supplies the window token for showAtLocation; the position comes from gravity and
		// offsets.
		View anchor = host.getActivity().findViewById(R.id.main_content);

		// This is 4 dp. For example, a scale of 2.75 gives (int)11.0 = 11 px of
		// offset from the top and side edges.
		int dp4 = (int) (host.getMainController().getView().getStage().getResourceManager().getScaleFactor() * 4.0F);

		popup.setAnimationStyle(R.style.PopupAnimation);
		try {
			int x = dp4;
			int y = dp4;
			// Top right corner, or top left when Strings.rtl is set; an exception from showing is
			// logged and the ad preload below still runs.
			popup.showAtLocation(anchor, Gravity.TOP | (Strings.rtl ? Gravity.LEFT : Gravity.RIGHT), x, y);
		} catch (Exception e) {
			DebugLog.logException(e);
		}

        // preload ads while the full version is locked
		if (YoHost.getInstance().getModel().getWidgets().isLocked() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			{
				// Each owner is loaded only when it is neither loading nor loaded, so reopening
				// the menu starts no duplicate requests.
				RewardedVideoOwner rewardedVideoOwner = host.getMainController().getRewardedVideoOwner();
				if (!rewardedVideoOwner.isLoading() && !rewardedVideoOwner.isLoaded()) {
					rewardedVideoOwner.load();
				}
			}

			{
				InterstitialOwner interstitialOwner = host.getMainController().getInterstitialOwner();
				if (!interstitialOwner.isLoading() && !interstitialOwner.isLoaded()) {
					interstitialOwner.load();
				}
			}
		}
	}

	/**
	 * Runs for every dismissal, including outside touches and back, so popup state is cleared
	 * however the window closed.
	 */
	private void onPopupDismiss() {
		closePopup();
	}

	/**
	 * The order of additions is the on-screen order: sale, test and debug rows, locations,
	 * landscape, weather, chat, map or radar, settings, separator, share, wallpaper, rate, help,
	 * then the optional promoted rows.
	 */
	private void buildItems() {
		// This local shadows the field that orientationListener keeps; only the landscape phone
		// check uses it.
		int orientation = host.getActivity().getResources().getConfiguration().orientation;
		
		items = new ArrayList<>();

		RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();
		if (YoHost.getInstance().getModel().getWidgets().isLocked()) {
			long discountPercent = remoteConfig.getDiscountPercent();
			// A remote discount of 0 hides the sale row; 30 gives the text Sale! 30% off, which is
			// then passed through Strings.get.
			if (discountPercent != 0) {
				String saleTitle = Strings.format("Sale! {0}% off", "" + discountPercent);
				MenuItem2 saleItem = new MenuItem2(MenuItemId.SALE, MenuItem2.TYPE_DISCOUNT_SALE, R.drawable.ic_yowindow_24, Strings.get(saleTitle));
				saleItem.subtitle = Strings.get("Get Full Version");
				items.add(saleItem);
			}
		}
		if (DebugFlags.testMode || DebugOptions.isOn()) {
			items.add(new MenuItem2(MENU_ITEM_TEST, R.drawable.ic_yowindow_24, "Test"));
		}
		
		if (DebugOptions.isOn() || DebugFlags.testMode) {
			items.add(new MenuItem2(MENU_ITEM_DEBUG, -1, "Debug"));
		}
		
		if (DebugFlags.debugMode) {
			if (DebugLog.storeShotsMode) items.add(new MenuItem2(MENU_ITEM_STORE_SHOTS, -1, Strings.get("Store shots")));
			if (DebugLog.videoCaptureMode) items.add(new MenuItem2(MENU_ITEM_VIDEO_CAPTURE, -1, Strings.get("Video capture")));
		}

		// The Locations row appears only for phone layouts in landscape.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceConfig.phoneLayout) {
			MenuItem2 item = new MenuItem2(MenuItemId.LANDSCAPE_REFRESH_LOCATION, R.drawable.ic_location_city_grey_24dp, Strings.get("Locations"));
			items.add(item);
		}		

		if (remoteConfig.getConfigBoolean("show_landscape_menu_item")) {
			MenuItem2 landscapeItem = new MenuItem2(MenuItemId.LANDSCAPE_ORGANIZER, R.drawable.ic_landscape_gray600_24dp, Strings.get("Landscape"));
			items.add(landscapeItem);
		}

		MenuItem2 weatherItem = new MenuItem2(MenuItemId.WEATHER_SETTINGS, R.drawable.ic_cloud_queue_grey_24dp, Strings.get("Weather"));
		items.add(weatherItem);
		
		boolean usa = false;
		LocationInfo info = this.host.getMainInfo2();
		if (info != null) usa = info.isUsa();
		
		// The map row appears when the remote flag forces it or the main location is in the USA; a
		// null location counts as not USA.
		boolean alwaysUseForecaRadar = remoteConfig.getConfigBoolean("foreca_radar_enabled");
		boolean foreca = alwaysUseForecaRadar ? true : usa;
		int iconResId = R.drawable.ic_map_grey600_24dp;
		String mapTitle = Strings.get("Map");
		// The icon and title switch to Radar for the USA or any country LocationConstants lists,
		// but this only matters when foreca shows the row.
		boolean forecaCountry = usa || (info != null && LocationConstants.isForecaRadarCountry(info.getCountryId()));
		if (forecaCountry) {
			iconResId = R.drawable.ic_radar_grey600_24dp;
			mapTitle = Strings.get("Radar");
		}

		String url = getChatUrl();
		// The chat row appears only when getChatUrl matches the main location; openChat repeats
		// the lookup at tap time.
		if (url != null) {
			MenuItem2 chatItem = new MenuItem2(MENU_ITEM_CHAT, R.drawable.ic_chat_gray600_24dp, Strings.get("Chat"));
			items.add(chatItem);
		}

		if (foreca) {
			MenuItem2 menuItem = new MenuItem2(MENU_ITEM_RADAR, iconResId, mapTitle);
			items.add(menuItem);
		}
		
		String optionsTitle = Strings.get("Options");
		// When the lookup returns the key unchanged, the row reads Settings instead of Options.
		if (optionsTitle.equals("Options")) optionsTitle = "Settings";
		MenuItem2 settingsItem = new MenuItem2(MenuItemId.SETTINGS, R.drawable.ic_settings_vector_grey600_24dp, optionsTitle);
		items.add(settingsItem);
		
		items.add(MenuItem2.createSeparator());

		MenuItem2 shareItem = new MenuItem2(MENU_ITEM_SHARE, R.drawable.ic_share_grey600_24dp, Strings.get("Share"));
		items.add(shareItem);

		// The wallpaper row needs API 16 and is skipped for one store build; exceptions from the
		// wallpaper manager calls are caught, and those from the N and M capability checks hide
		// the row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && BuildDefaults.defaultStore != HostModel.Store.AMAZON) {
			WallpaperManager wallpaperManager = WallpaperManager.getInstance(host.getActivity());
			if (wallpaperManager != null) {
				WallpaperInfo wallpaperInfo = null;
				try {
					wallpaperInfo = wallpaperManager.getWallpaperInfo();
				} catch (Exception e) {
					// do nothing
				}
				// The wallpaper counts as already set only when the current live wallpaper is this
				// app's wallpaper service and the host reports busy; in that case the row is
				// hidden.
				boolean yoWindowSet = wallpaperInfo != null && "yo.wallpaper.Wallpaper".equals(wallpaperInfo.getServiceName()) && YoHost.getInstance().isBusy();
				
				ComponentName componentName = new ComponentName(host.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, componentName);

				// The row also needs some activity that resolves the live wallpaper change intent
				// aimed at that component.
				boolean pickerAvailable = PackageUtils.canResolve(host.getActivity(), intent);
				boolean wallperApplicable = !yoWindowSet && pickerAvailable;

				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !wallpaperManager.isSetWallpaperAllowed()) {
						wallperApplicable = false;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !wallpaperManager.isWallpaperSupported()) {
						wallperApplicable = false;
					}
				} catch (Exception e) {
					wallperApplicable = false;
				}

				if (wallperApplicable) {
					MenuItem2 setAsWallpaperItem = new MenuItem2(MENU_ITEM_SET_AS_WALLPAPER, R.drawable.ic_now_wallpaper_grey600_24dp, Strings.get("Set As Wallpaper"));
					items.add(setAsWallpaperItem);
				}
			}
		}

		if (!HostModel.useDirectSite) {
			// The rate row is hidden only while the sale has not expired and a rate prompt is due;
			// direct-site builds never show it.
			if (!OfferPrefs.isSaleExpired() && GeneralOptions.isRatePromptDue()) {
				// do nothing
			} else {
				String rateTitle = Strings.get("Rate YoWindow");
				MenuItem2 rateItem = new MenuItem2(MenuItemId.RATE, R.drawable.ic_heart_outline_grey600_24dp, rateTitle);
				items.add(rateItem);
			}
		}
		
		items.add(new MenuItem2(MenuItemId.PREMIUM_COMPLAINT, R.drawable.ic_ambulance, Strings.get("Problem?")));

		boolean fbReaderInstalled = PackageUtils.isPackageInstalled(getActivity(), "org.geometerplus.zlibrary.ui.android")
				|| PackageUtils.isPackageInstalled(getActivity(), "com.fbreader");
		boolean showFbReaderMenuItem = false;

		UnlockManager unlockManager = YoHost.getInstance().getModel().getWidgets();
		// Needs locked and no active trial. Because && binds tighter than ||, debugMode alone
		// passes the inner test; otherwise the app must be absent, the remote flag on and the
		// store not the excluded one. Capture and store-shot modes suppress the row.
		if (unlockManager.isLocked() && !unlockManager.isTrialActive()) {
			if (DebugFlags.debugMode
					|| !fbReaderInstalled && remoteConfig.getConfigBoolean("fb_reader_show_menu_item")
					&& BuildDefaults.defaultStore != HostModel.Store.HUAWEI) {
				if (!DebugLog.storeShotsMode && !DebugLog.videoCaptureMode) {
					showFbReaderMenuItem = true;
				}
			}
		}
		if (showFbReaderMenuItem) {
			String title = remoteConfig.getConfigString("fb_reader_menu_item_text");
			boolean test = DebugFlags.debugMode;
			items.add(MenuItem2.createSeparator());
			MenuItem2 fbReaderMenuItem = new MenuItem2(MENU_ITEM_FB_READER, MenuItem2.TYPE_FB_READER, R.drawable.ic_fb_reader, title);
			items.add(fbReaderMenuItem);
		}

		String overflowNotificationText = remoteConfig.getConfigString("overflow_notification_text");
		// Empty text hides the notification row; the not_ad flag picks the plain row layout,
		// otherwise the ad-styled TYPE_FB_READER layout is used.
		if (!"".equals(overflowNotificationText)) {
			int type = remoteConfig.getConfigBoolean("overflow_notification_not_ad") ? MenuItem2.TYPE_ITEM : MenuItem2.TYPE_FB_READER;
			items.add(new MenuItem2(MENU_ITEM_OVERFLOW_NOTIFICATION, type, R.drawable.ic_yowindow_24, Strings.get(overflowNotificationText)));
		}
	}

	/**
	 * Resolves the main location id through the location manager and LocationUtil.stripGn, then
	 * maps three known ids to invite links; any other id gives null, which hides the chat row.
	 */
	private String getChatUrl() {
		String resolvedId = host.getMainController().getModel().getLocation().getMainResolvedId();

		resolvedId = YoHost.getInstance().getModel().getLocationManager().resolveCityId(resolvedId);
		resolvedId = LocationUtil.stripGn(resolvedId);
		String url = null;
		if ("498817".equals(resolvedId)) {
			url = "https://t.me/joinchat/EXAMPLE_INVITE_1";
		}
		else if ("524901".equals(resolvedId)) {
			url = "https://t.me/joinchat/EXAMPLE_INVITE_2";
		}
		else if ("703448".equals(resolvedId)) {
			url = "https://t.me/joinchat/EXAMPLE_INVITE_3";
		}
		return url;
	}

	@Override
	public void onClick(View view) {
		// Each header button closes the popup first and then acts.
		switch (view.getId()) {
		case R.id.refresh: {
			closePopup();
			updateWeather();
			break;
		}
		case R.id.alarm: {
			closePopup();
			AlarmListActivity.start(getActivity());
            break;
		}
		case R.id.surprise: {
			closePopup();
			showSurprises();
		}
		}
	}
	
	/**
	 * Looks the URL up again rather than caching it; a null result is logged to Crashlytics and
	 * the tap is ignored.
	 */
	private void openChat() {
		String url = getChatUrl();
		if (url == null) {
			Crashlytics.logException(new IllegalStateException("chat url is null"));
			return;
		}
		ActivityLauncher.openUrl(url);
	}
	
	/**
	 * Logs the menu_share analytics event, then hands off to host.onLandscapeChanged.
	 */
	private void share() {
		Bundle params = new Bundle();
		params.putString("name", "menu_share");
		SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);

		host.onLandscapeChanged();
    }

	/**
	 * The analytics event is logged before the main controller is asked to reload weather.
	 */
	private void updateWeather() {
		Bundle params = new Bundle();
		params.putString("name", "menu_update_weather");
		SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);

        host.getMainController().loadWeather();
	}

    /**
     * Clears the field after dismiss so showMenu can open a new popup; updateSystemUi follows
     * every close.
     */
    private void closePopup() {
	    PopupWindow p = popup;
	    if (p == null) return;
        p.dismiss();
		popup = null;
        host.updateSystemUi();
	}

	/**
	 * View types equal MenuItem2.type, so a recycled convertView always comes from the layout of
	 * the same type.
	 */
	private class MenuAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public MenuAdapter() {
            inflater = (LayoutInflater)getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			MenuItem2 item = items.get(position);
			return item.id;
		}

		@Override
	    public int getViewTypeCount() {
	        return MenuItem2.VIEW_TYPE_COUNT;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        MenuItem2 item = items.get(position);
	        return item.type;
	    }

		/**
		 * Picks the row layout by type; TYPE_ITEM takes the default layout.
		 */
		private View inflateLayout(ViewGroup parent, int viewType) {
			View v;
			switch (viewType) {
				case MenuItem2.TYPE_SEPARATOR:
					v = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
					break;
				case MenuItem2.TYPE_DISCOUNT_SALE:
					v = inflater.inflate(R.layout.discount_sale_menu_list_item, parent, false);
					break;
				case MenuItem2.TYPE_FB_READER:
					v = inflater.inflate(R.layout.fb_reader_menu_list_item, parent, false);
					break;
				default:
					v = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
			}
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 item = items.get(position);

			// getItemViewType guarantees a recycled view has the matching layout, so it is bound
			// without a type check.
			View v = convertView;
			if (v == null) {
				v = inflateLayout(parent, item.type);
			}

			// Separators have no title or icon and are returned as inflated.
			if (item.type == MenuItem2.TYPE_ITEM || item.type == MenuItem2.TYPE_FB_READER
					|| item.type == MenuItem2.TYPE_DISCOUNT_SALE) {
				TextView titleTextView = v.findViewById(R.id.title);
				TextView summaryTextView = v.findViewById(R.id.summary);
				ImageView icon = v.findViewById(R.id.icon);
				titleTextView.setText(item.title);
				// Only some layouts have a summary view; the sale row's subtitle is shown here.
				if (summaryTextView != null) {
					summaryTextView.setText(item.subtitle);
				}

				boolean notAdvertising = false;
				// For the notification row, the ad mark is filled when the not_ad flag is off,
				// matching the ad-styled layout chosen in buildItems.
				if (item.id == MENU_ITEM_OVERFLOW_NOTIFICATION) {
					notAdvertising = !YoHost.getInstance().getRemoteConfigController().getConfigBoolean("overflow_notification_not_ad");
				}
				if (item.type == MenuItem2.TYPE_FB_READER || notAdvertising) {
					TextView mark = v.findViewById(R.id.ad_mark);
					if (mark != null) {
						String title = Strings.get("Advertising");
						// With no translation, the shorter Ad is shown.
						if ("Advertising".equals(title)) title = "Ad";
						mark.setText(title);
					}
				}

				// Plain rows are tinted with the default icon color, except Test and the
				// notification row, which keep their own colors like the sale and promoted rows;
				// -1 clears the image so a recycled view shows none.
				if (item.icon != -1) {
					if (item.type == MenuItem2.TYPE_ITEM && item.id != MENU_ITEM_TEST
							&& item.id != MENU_ITEM_OVERFLOW_NOTIFICATION) {
						icon.setImageDrawable(DrawableUtils.getTintedDrawable(getActivity(), item.icon, R.color.default_icon_color));
					}
					else {
						icon.setImageResource(item.icon);
					}
				}
				else {
					icon.setImageDrawable(null);
				}
			}
			
			return v;
		}
	}
	
	private MainActivity getActivity() {
		return host.getMainActivity();
	}
	
	/**
	 * Measures each row unconstrained and returns the widest. One view
	 * is passed back as convertView, which is fine for measuring only. An empty adapter returns 0.
	 */
	public static int measureWidth(Context context, Adapter adapter) {
		FrameLayout layout = new FrameLayout(context);
        int count = adapter.getCount();
        View view = null;
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            view = adapter.getView(i, view, layout);
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = view.getMeasuredWidth();
            if (w > maxWidth) maxWidth = w;
        }
        return maxWidth;
	}
	
	/**
	 * Dispatches on item.id through independent ifs, so ids must stay distinct; most actions then
	 * reach closePopup at the end.
	 */
	private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();

			final MenuItem2 item = items.get(position);
			// A separator tap does nothing and leaves the popup open.
			if (item.type == MenuItem2.TYPE_SEPARATOR) return;
			final UnlockManager unlockHelper = YoHost.getInstance().getModel().getWidgets();
			final int action = item.id;
            RewardedVideoAppController controller = host.getMainController();

            if (action == MENU_ITEM_RADAR) {
                LocationInfo info = host.getMainInfo2();
                if (info != null) {
                    info.isUsa();
                }
				// Unlocked, trial-active or debug builds go straight to the radar; otherwise the
				// paid-feature dialog decides.
				boolean premiumFeaturePurchased = unlockHelper.isUnlocked() || unlockHelper.isTrialActive();
				if (DebugFlags.debugMode) premiumFeaturePurchased = true;
				if (!premiumFeaturePurchased) {
					long nowTime = DateUtil.currentTime();
					long lastRadarUseTime = GeneralOptions.getRadarLastUseTime();
					if (DebugFlags.testMode) GeneralOptions.setRadarTrialDaysLeft(0);
					int trialDaysLeft = GeneralOptions.getRadarTrialDaysLeft();
					// a trial day is used up when the radar is opened on a new day
					if (trialDaysLeft != 0 && DateUtil.dayDifference(lastRadarUseTime, nowTime) != 0 && lastRadarUseTime != 0) {
						// For example, 3 days left and a last use yesterday gives 2; a last use
						// time of 0 means never used and costs no day.
						GeneralOptions.setRadarTrialDaysLeft(--trialDaysLeft);
					}

					PaidFeatureDialog dialog = new PaidFeatureDialog(
							host.getActivity(),
							Strings.get("Radar") + "/" + Strings.get("Map"),
							Strings.get("See where rain and clouds are moving."),
							3
					);
					dialog.setPreviewImage(R.drawable.radar_preview);
					dialog.setPreviewUrl("http://weather-app.example/img/forever/radar_preview", "ru");

					dialog.setTrialDaysLeft(trialDaysLeft);
					// A negative count is reported to Crashlytics with its value but still passed
					// to the dialog.
					if (trialDaysLeft < 0) {
						Crashlytics.setLong("daysLeft", (long) trialDaysLeft);
						Crashlytics.logException(new Exception("daysLeft < 0"));
					}

					// Test mode forces 0 days and a zero last-use time, so neither the trial nor
					// the ad path is offered.
					boolean availableTrial = trialDaysLeft > 0 && !DebugFlags.testMode;
					if (DebugFlags.testMode) {
						lastRadarUseTime = 0;
					}
					// Ads are offered only when no trial days are left and the last use was more
					// than 1,800,000 ms ago; a radar never used has time 0 and gets no ad owners.
					boolean timerExpire = lastRadarUseTime != 0 && (nowTime - lastRadarUseTime) > 30 * 60 * 1000; // 30 minutes
					if (!availableTrial && timerExpire) {
						dialog.setAdOwners(controller.getRewardedVideoOwner(), controller.getInterstitialOwner());
					}
					// The callback stores this tap's time as the last use and then opens the
					// radar, so both the day check and the 30-minute check count from the last
					// granted use.
					dialog.showDialog(() -> saveRadarLastUseTime(nowTime));
				} else {
					host.openRadarActivity();
				}
			}

            if (action == MENU_ITEM_STORE_SHOTS) {
                controller.getStoreShots().startShots();
            }
			if (action == MENU_ITEM_VIDEO_CAPTURE) {
				// Video capture is advanced on the core queue rather than on the click thread.
				taskQueue.post(() -> dismissAndReturn(controller));
			}

			if (action == MenuItemId.LANDSCAPE_REFRESH_LOCATION) {
				host.openLocationSearch();
			}
			if (action == MenuItemId.LANDSCAPE_ORGANIZER) {
				host.openLandscapeOrganizer(null, null);
			}
			if (action == MenuItemId.WEATHER_SETTINGS) {
				host.startActivity(new Intent(getActivity(), WeatherSettingsActivity.class));
			}
			if (action == MENU_ITEM_CHAT) {
				openChat();
			}

			if (action == MenuItemId.SETTINGS) {
				host.openOptionsActivity();
			}
			if (action == MENU_ITEM_SHARE) {
				share();
			} else if (action == MENU_ITEM_REFRESH) {
				updateWeather();
            } else if (action == MENU_ITEM_SET_AS_WALLPAPER) {
				Bundle params = new Bundle();
				params.putString("name", "menu_open_wallpaper");
				SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);

				host.openWallpaperSettings();
            }
			if (action == MenuItemId.RATE) {
				Bundle params = new Bundle();
				params.putString("name", "menu_rate");
				SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);

				GeneralOptions.markRateClicked();
				if (!remoteConfig.getConfigBoolean("five_star_trick")) {
					host.openStoreLink();
					// This return skips the closePopup call at the end of the handler.
					return;
				}
				// With five_star_trick on, the host's five-star dialog is shown instead of the
				// store link.
				host.getFiveStarDialog().showDialog();
			} else if (action == MenuItemId.PREMIUM_COMPLAINT) {
				host.showHelp();
			}
			if (action == MENU_ITEM_FB_READER) {
				String url = remoteConfig.getConfigString("fb_reader_menu_item_url");
				// Opens the configured URL with ACTION_VIEW, then logs the tap event.
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
					Bundle params = new Bundle();
					params.putString("name", "fb_reader_menu_item_tap");
					SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);
				}
			}
			if (action == MenuItemId.SALE) {
				StoreHelper.openUnlock(host.getActivity(), false);
			}
			if (action == MENU_ITEM_OVERFLOW_NOTIFICATION) {
				String url = remoteConfig.getConfigString("overflow_notification_url");
				if (url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// If no activity handles the URL, an Error toast is shown instead.
					try {
						getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
					}
				}
			}
			if (action == MENU_ITEM_TEST) {
				host.getDebugActions().runTests();
			}

			if (action == MENU_ITEM_DEBUG) {
				// Built once from dialogBuilder, which init must have created.
				if (debugDialog == null) {
					debugDialog = dialogBuilder.createDebugDialog();
				}
				debugDialog.show();
			}
			
			// Reached for every non-separator action except the store-link path of the rate row.
			closePopup();
		}

		private void saveRadarLastUseTime(long radarLastUseTime) {
			GeneralOptions.setRadarLastUseTime(radarLastUseTime);
			host.openRadarActivity();
		}

		// Returns null where the queue expects a Unit result.
		private Unit dismissAndReturn(RewardedVideoAppController core) {
			core.getVideoCapture().nextStep();
			return null;
		}
    };
    
    private EventListener orientationListener = new EventListener() {
		@Override
		public void onEvent(Object eventObj) {
			onOrientationChanged((Event) eventObj);
		}
		
		public void onOrientationChanged(Event event) {
			// The signal carries the new Configuration as its data; an open popup is closed on any
			// orientation change rather than kept.
			Configuration configuration = (Configuration) ((SignalEvent) event).data;
			int newOrientation = configuration.orientation;
			if (orientation != newOrientation) {
				orientation = newOrientation;
				if (popup != null) closePopup();
			}
		}
	};

	private void onCloudsChanged(Event e) {
        updateCloudsState();
    }

	/**
	 * Runs on the core queue. A clouds value of partlyCloudy, fair or mostlyCloudy enables the
	 * extra surprise and any other value disables it; the result is posted to the system task
	 * runner, which writes the field.
	 */
	private void updateCloudsState() {
        if (taskQueue == null || taskQueue.isDisposed()) return;
        String clouds = host.getMainController().getView().hud.stage.getStageModel().momentModel.weather.sky.clouds.getValue();
        boolean flag = Utils.areEqual(clouds, "partlyCloudy") || Utils.areEqual(clouds, "fair") || Utils.areEqual(clouds, "mostlyCloudy");
        boolean amelieEnabled = flag;
        SystemContext.getInstance().taskRunner.post(() -> setAmelieEnabled(amelieEnabled));
    }

	/**
	 * Returns null to satisfy the Unit-typed post.
	 */
	private Unit setAmelieEnabled(boolean val) {
	    amelieEnabled = val;
        return null;
    }

	
	/**
	 * Plain holder for one row; type selects the layout and id selects the click action.
	 */
	private static class MenuItem2 {
		public int id;
		public int type = MenuItem2.TYPE_ITEM;
		/**
		 * -1 means no icon, which getView clears.
		 */
		public int icon = -1;
		public String title;
		public String subtitle;
		public static final int TYPE_ITEM = 0;
		public static final int TYPE_DISCOUNT_SALE = 3;
		public static final int TYPE_FB_READER = 2;
		public static final int TYPE_SEPARATOR = 1;
		public static final int VIEW_TYPE_COUNT = 4;

		public MenuItem2(int id, int icon, String title) {
			this(id, TYPE_ITEM, icon, title);
		}

		public MenuItem2(int id, int type, int icon, String title) {
			this.id = id;
			this.type = type;
			this.icon = icon;
			this.title = title;
		}
		
		/**
		 * Separators get id 0, which matches no action, and icon 0.
		 */
		public static MenuItem2 createSeparator() {
			MenuItem2 item = new MenuItem2(0, 0, "separator");
			item.type = TYPE_SEPARATOR;
			return item;
		}
	}
	private static final int MENU_ITEM_SHARE = 2;
	private static final int MENU_ITEM_REFRESH = 4;
	private static final int MENU_ITEM_SET_AS_WALLPAPER = 5;
	private static final int MENU_ITEM_RADAR = 12;
	private static final int MENU_ITEM_VIDEO_CAPTURE = 15;
	private static final int MENU_ITEM_STORE_SHOTS = 14;
	private static final int MENU_ITEM_OVERFLOW_NOTIFICATION = 16;
	private static final int MENU_ITEM_FB_READER = 18;
	/**
	 * Declared outside MenuItemId and aliased there as MenuItemId.SALE; both names mean 19.
	 */
	private static final int MenuItemId_SALE = 19;
	private static final int MENU_ITEM_TEST = 101;
	private static final int MENU_ITEM_DEBUG = 102;
	private static final int MENU_ITEM_CHAT = 22;

	/**
	 * Its values share one id space with the MENU_ITEM_ constants because the click handler tests
	 * both in the same chain.
	 */
	private class MenuItemId {
		public static final int RATE = 10;
		public static final int SETTINGS = 1;
		public static final int PREMIUM_COMPLAINT = 11;
		public static final int LANDSCAPE_REFRESH_LOCATION = 21;
		public static final int LANDSCAPE_ORGANIZER = 17;
		public static final int WEATHER_SETTINGS = 20;
		public static final int SALE = MenuItemId_SALE;
	}

	/**
	 * Builds the list fresh on each call: Amelie is put first only while amelieEnabled is set, and
	 * the last entry's title depends on the locale language.
	 */
	private void showSurprises() {
		ArrayList<DummyAdapter.Item> list = new ArrayList<DummyAdapter.Item>(Arrays.asList(
				new DummyAdapter.Item("\u26BD " + Strings.get("Football"), "football"),
				new DummyAdapter.Item( "\uD83C\uDF88 " + Strings.get("Fiesta"), "fiesta")
		));
		if (amelieEnabled) list.add( 0, new DummyAdapter.Item("\u2601 " + Strings.get("Amelie"), "amelie"));
		String s = Strings.getLanguage(Strings.getLocale());
		// A lowercase language of ru selects the localized title; any other or a null language
		// gives Winter Dome.
		String snowGlobus = s != null && "ru".equals(s.toLowerCase())
				? "\u0417\u0438\u043c\u043d\u0438\u0439 \u043a\u0443\u043f\u043e\u043b" : "Winter Dome";
		String title = "\uD83C\uDF84\uFE0F " + snowGlobus + " \uD83C\uDF85 " + Strings.get("Ad");
		list.add(new DummyAdapter.Item(title, "snowGlobus"));
		// The first call creates the dialog, adapter and click listener; later calls only refill
		// the adapter, so the listener keeps the core it captured on the first call.
		if (surpriseDialog == null) {
			Context context = getActivity();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.surprise_list_layout, null);
			TextView textView = view.findViewById(R.id.textView);
			textView.setText(Strings.get("Surprises"));
			ListView listView = view.findViewById(R.id.list);
			surpriseAdapter = new DummyAdapter(context, R.layout.dummy_list_item, R.id.dummy_list_item, list);
			listView.setAdapter(surpriseAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				private final AppCore core = host.getMainController();

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Reads the entry from the adapter, so after a refill each position maps to
					// the current items.
					DummyAdapter.Item item = (DummyAdapter.Item) listView.getAdapter().getItem(position);
					String code = item.value;
					if (code != null) {
						Bundle params = new Bundle();
						params.putString("name", "menu_surprise");
						SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.CUSTOM_EVENT, params);
					}
					if (code.equals("amelie")) {
						playAmelie();
					} else if (code.equals("football")) {
						playFootball();
					} else if (code.equals("fiesta")) {
						playFiesta();
					} else if (code.equals("snowGlobus")) {
						openSnowGlobus();
					}
					// Every tap, matched or not, dismisses the dialog.
					surpriseDialog.dismiss();
				}

				private void playAmelie() {
					// The landscape events run on the core queue; the amelie and football handlers
					// return if the queue was disposed in the meantime.
					taskQueue.post(() -> amelieSpecialEvent());
				}

				private Unit amelieSpecialEvent() {
					if (taskQueue.isDisposed()) return null;

					core.getView().hud.stage.getLandscape().specialEvent("amelie");
					return null;
				}

				private void playFootball() {
					taskQueue.post(() -> footballEvent());
				}

				private Unit footballEvent() {
					if (taskQueue.isDisposed()) return null;
					AppViewController sleepController = core.getSleepController();
					// A game is attached only when none is present, so repeated taps do not
					// replace a running game.
					if (sleepController.getGame() == null) sleepController.attachGame(new FootballGame(core));
                    return null;
				}

				private void playFiesta() {
					taskQueue.post(() -> fiestaEvent());
				}

				private Unit fiestaEvent() {
					core.getView().hud.stage.getLandscape().specialEvent("fiesta");
					return null;
				}

				private void openSnowGlobus() {
					Activity activity = getActivity();
					// Opens the store listing; a missing handler shows an Error toast, and other
					// failures are logged.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=com.example.winterdome"));
					try {
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(activity, Strings.get("Error"), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						DebugLog.logException(e);
					}
				}
            });
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(view);
			surpriseDialog = builder.create();
		}
		else {
			surpriseAdapter.clear();
			surpriseAdapter.addAll(list);
			surpriseAdapter.notifyDataSetChanged();
		}
		surpriseDialog.show();
	}
}
