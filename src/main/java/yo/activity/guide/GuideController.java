/*
 * Chooses at most one guide to show when the main fragment starts and keeps it in currentGuide.
 * startFirstGuide2 walks a fixed priority list of stored options, remote config and location data,
 * and starts the first guide whose condition holds. Guides started directly chain through
 * finishedSignal listeners: location search, then time swipe, then inspector tutorial, then
 * landscape collection, each only if its own option check passes. Each listener disposes the
 * finished guide, clears currentGuide and stops the chain when that guide was cancelled. Guides
 * started through startGuide2 get guideClearListener instead, which only clears the reference.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import kotlin.Unit;
import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtil;

import yo.activity.AppActivityController;
import yo.activity.MainFragment;
import yo.app.AppCore;
import yo.app.R;
import yo.app.controller.AppViewController;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.host.options.FeatureFlags;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationPrefs;
import yo.host.options.OfferPrefs;
import yo.host.settings.options.UpdateOptions;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class GuideController {
	private final MainFragment activityController;
	private boolean started;
	/**
	 * The guide last started here, or null. The finish listeners and stopGuides reset it, and
	 * startGuide2 cancels it before replacing it.
	 */
	private Guide currentGuide;
	/**
	 * Both the inspector listener and startFirstGuide2 can start InspectorTutorialGuide; this flag
	 * makes a second attempt report an assert and return.
	 */
	private boolean inspectorStarted;
	private EventListener initialLocationListener = new EventListener() {
		public void onEvent(Object event) {
			onInitialLocationSearchGuideFinish((Event)event);
		}
		public void onInitialLocationSearchGuideFinish(Event e) {
			DebugLog.logDebug("onInitialLocationSearchGuideFinish(), cancelled=" + GuideController.this.currentGuide.isCancelled());
			// Read before dispose and before the reference is cleared, because it decides whether
			// the chain goes on.
			boolean isCancelled = GuideController.this.currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;
			if (isCancelled) return;
			// The time-swipe tutorial follows only without an emulated layout and while the
			// tutorial is incomplete; otherwise the chain ends here.
			if (!(DeviceConfig.emulatedLayout) && !(GeneralOptions.isTutorialComplete())) {
				currentGuide = new TimeSwipeTutorial(GuideController.this);
				final TimeSwipeTutorial tutorial = (TimeSwipeTutorial)currentGuide;
				tutorial.autoStart = true;
				// When the time-swipe tutorial finishes, the inspector check below runs next.
				currentGuide.finishedSignal.add(inspectorListener);
				currentGuide.start();
				return;
			}
		}
	};
	private EventListener inspectorListener = new EventListener() {
		public void onEvent(Object event) {
			onInspectorTutorialFinish((Event)event);
		}
		public void onInspectorTutorialFinish(Event e) {
			boolean isCancelled = GuideController.this.currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;
			if (isCancelled) return;

			// Both must hold: the inspector tutorial is not complete and UpdateOptions does not
			// report an update.
			if (!(GeneralOptions.isTutorialInspectorComplete()) && !(UpdateOptions.wasUpdated())) {
				if (GuideController.this.inspectorStarted) {
					DebugLog.reportAssertNoDetail("Inspector Turorial was already started");
					return;
				}
				GuideController.this.inspectorStarted = true;
				currentGuide = new InspectorTutorialGuide(GuideController.this);
				currentGuide.finishedSignal.add(tutorialListener);
				currentGuide.start();
			}
		}
	};
	private EventListener tutorialListener = new EventListener() {
		public void onEvent(Object event) {
			onTutorialFinish((Event)event);
		}
		public void onTutorialFinish(Event e) {
			// Returns with a severe log when no guide is current.
			if (GuideController.this.currentGuide == null) {
				DebugLog.logSevere("Inspector tutorial was interrupted");
				return;
			}
			boolean isCancelled = GuideController.this.currentGuide.isCancelled();
			currentGuide.dispose();
			currentGuide = null;
			if (isCancelled) {
				return;
			}
			// Landscape collection closes the chain, and only if the user has neither tapped the
			// landscape button nor selected a landscape.
			if (!(GeneralOptions.wasLandscapeButtonTapped()) && !(GeneralOptions.wasLandscapeSelected())) {
				currentGuide = new LandscapeCollectionGuide(GuideController.this);
				currentGuide.start();
			}
		}
	};
	private EventListener guideClearListener = new EventListener() {
		public void onEvent(Object event) {
			onGuideClear((Event)event);
		}
		public void onGuideClear(Event e) {
			// Only drops the reference; the guide disposes itself at the end of finish().
			GuideController.this.currentGuide = null;
		}
	};
	private boolean stopped = false;
	
	public GuideController(MainFragment activityController) {
		this.activityController = activityController;
	}
	
	public MainFragment getActivityController() {
		return this.activityController;
	}
	
	/**
	 * Runs once per controller, and a second call throws. It returns without a guide when the
	 * sleep controller has a game. Otherwise the branches below are tried top to bottom and the
	 * first match starts a guide, so their order sets priority.
	 */
	public void startFirstGuide2() {
		if (this.started) {
			throw new IllegalStateException("startFirstGuide() called for the second time");
		}
		this.started = true;
		AppViewController viewController = this.activityController.getMainController().getSleepController();
		if (viewController.hasGame()) {
			return;
		}
		
		YoHost host = YoHost.getInstance();
		LocationManager manager = host.getModel().getLocationManager();
		// With no fixed home location, the location search goes first and the rest follows from
		// its finish listener.
		if (manager.getFixedHomeId() == null) {
			this.currentGuide = new InitialLocationSearchGuide(this);
			this.currentGuide.finishedSignal.add(this.initialLocationListener);
			this.currentGuide.start();
		}
		else if (DeviceConfig.emulatedLayout) {
			return;
		}
		else if (!(GeneralOptions.isTutorialComplete())) {
			this.currentGuide = new TimeSwipeTutorial(this);
			this.currentGuide.finishedSignal.add(this.inspectorListener);
			this.currentGuide.start();
		}
		else if (!FeatureFlags.isHudSwipeDisabled() && !GeneralOptions.isTutorialSwipeDownComplete()) {
			// Only swipe-down mode is requested here, and immediate skips the TimedGuide delay.
			HudSwipeTutorial tutorial = new HudSwipeTutorial(this);
			tutorial.setMode(HudSwipeController.MODE_SWIPE_DOWN);
			tutorial.immediate = true;
			startGuide2(tutorial);
		}
		else if ((!(GeneralOptions.isTutorialInspectorComplete())) && !(UpdateOptions.wasUpdated())) {
			if (inspectorStarted) {
				DebugLog.reportAssertNoDetail("Inspector Tutorial was already started");
				return;
			}
			inspectorStarted = true;
			currentGuide = new InspectorTutorialGuide(this);
			currentGuide.finishedSignal.add(tutorialListener);
			currentGuide.start();
		}
		else {
			// Consent is requested only when remote config enables it and the GDPR controller
			// exists and reports that consent is needed. A guide may still start below.
			if (host.getRemoteConfigController().getConfigBoolean("support_gdpr")) {
				AppActivityController gdprController = this.activityController.getMainController().getGdprController();
				if (gdprController != null && gdprController.isConsentNeeded()) gdprController.requestConsent();
			}
			String homeId = manager.resolveHomeId();
			LocationInfo info = LocationInfoCollection.geti().get(homeId);
			
			// A notable date at the home location with fun enabled starts EggHuntGuide, unless its
			// welcome was already seen.
			boolean holidayFound = info.isNotableDate(DateUtil.nowPlusHours(info.getTimeZone()), 4) && GeneralOptions.isFunEnabled();
			if (holidayFound) {
				if (!this.activityController.getMainController().getView().hud.stage.getModel().eggHuntModel.welcomeSeen) {
					currentGuide = new EggHuntGuide(this);
					currentGuide.start();
					return;
				}
			}
			
			String[] ids = manager.findLandscapesToNotifyAbout(homeId);
			// New landscapes are announced only when landscape notifications are on. Otherwise
			// they are marked notified for this home and the checks go on.
			if (ids.length != 0) {
				if (NotificationPrefs.isLandscapeNotificationsEnabled()) {
					NewLandscapesGuide guide = new NewLandscapesGuide(this);
					startGuide2(guide);
					return;
				}
				manager.markAllLandscapesNotified(homeId);
			}
			// A pending flag gets its own instant NewLandscapesGuide. The flag is cleared by
			// clearLandscapesPending after a finish that was not cancelled, or straight away when
			// notifications are off.
			if (GeneralOptions.getBooleanOption("new_landscapes_notification_pending", false)) {
				if (NotificationPrefs.isLandscapeNotificationsEnabled()) {
					NewLandscapesGuide guide = new NewLandscapesGuide(this);
					guide.finishedSignal.addOnce((event)->clearLandscapesPending(guide, event));
					guide.instant = true;
					startGuide2(guide);
					return;
				} else {
					GeneralOptions.putBooleanOption("new_landscapes_notification_pending", false);
				}
			}
			if (!(GeneralOptions.wasLandscapeButtonTapped()) && !(GeneralOptions.wasLandscapeSelected())) {
				startGuide2(new LandscapeCollectionGuide(this));
				return;
			}

			// The install location is logged to analytics each time this point is reached, before
			// the alert option is checked.
			boolean externalStorage = ActivityLauncher.isInstalledOnExternalStorage(activityController.getContext());
			Bundle args = new Bundle();
			args.putString("action", Boolean.toString(externalStorage));
			SystemContext.getInstance().firebaseAnalytics.logEvent("externalStorage", args);
			if (GeneralOptions.isShowExternalStorageAlert() && externalStorage) {
				startGuide2(new ExternalStorageGuide(this));
				return;
			}
			// Example: launch count 15 with swipe up done but swipe down not done starts
			// HudSwipeTutorial. Launch count 14 skips it whatever the swipe flags say.
			if ((!(GeneralOptions.wasHudSwipedUp()) || !(GeneralOptions.wasHudSwipedDown())) && GeneralOptions.getLaunchCount() >= 15L) {
				startGuide2(new HudSwipeTutorial(this));
				return;
			} 

			long currentTime = DateUtil.currentTime();
			long destroyTime = GeneralOptions.getAppDestroyTime();
			// the app was destroyed less than a minute ago
			boolean recentlyDestroyed = !DateUtil.isInvalid(destroyTime) && currentTime - destroyTime < 60000L;
			// All five must hold. Example: a free build with the tutorial enabled at launch 25,
			// destroyed 30000 ms ago, has 30000 < 60000, so recentlyDestroyed is true and
			// TutorialGuide is skipped. An invalid destroy time never counts as recent.
			if (!HostModel.useDirectSite && OfferPrefs.isTutorialEnabled() && HostModel.isFree() && GeneralOptions.getLaunchCount() >= 25L && !recentlyDestroyed) {
				startGuide2(new TutorialGuide(this.activityController, this));
				return;
			}
			boolean isDay = info.isDaylight(DateUtil.currentTime());
			if (!(GeneralOptions.isPhotoLandscapeMade())) {
				long s = OfferPrefs.getOfferLaunchCount(OfferPrefs.photoLandscapeOfferId);
				// A stored offer launch count of -1 turns this offer off. Otherwise it shows once
				// the launch count reaches that value, and only while the home location is in
				// daylight.
				if ((s != -1) && GeneralOptions.getLaunchCount() >= s && isDay) {
					startGuide2(new PhotoLandscapeGuide(this));
					return;
				}
			}
			
			boolean hasWidgetPacks = host.getRemoteConfigController().hasDiscount() && yo.host.YoHost.getInstance().getModel().getWidgetManager().hasWidgets();
			if (hasWidgetPacks) {
				long now = DateUtil.currentTime();
				long t = OfferPrefs.getLastSaleDate();
				// restart the sale if it was never started or was started more than 30 days ago
				boolean saleRunOut = t != 0 && t + 30L * 24 * 60 * 60 * 1000 >= now ? false : true;
				// Example: a last sale 31 days ago gives t plus 2592000000 ms below now, so the
				// sale offer is reset to launch count 0 and delta 4.
				if (saleRunOut) {
					OfferPrefs.setLastSaleDate(now);
					OfferPrefs.setOfferLaunchCount(OfferPrefs.saleOfferId, 0);
					OfferPrefs.setOfferLaunchDelta(OfferPrefs.saleOfferId, 4);
				}
		        long s = OfferPrefs.getOfferLaunchCount(OfferPrefs.saleOfferId);
		        // Same -1 rule as the photo offer.
		        if ((s != -1) && GeneralOptions.getLaunchCount() >= s) {
					startGuide2(new SaleDialogGuide(this));
					return;
		        }
			}
			// Each remaining check delegates to that guide's own static test.
			if (LocationGuide.isLocationGuideNeeded(activityController.getActivity())) {
				startGuide2(new LocationGuide(this));
				return;
			}
			if (AlarmGuide.isAlarmGuideNeeded(activityController.getContext())) {
				startGuide2(new AlarmGuide(this));
				return;
			}
			if (MigrationGuide.isMigrationNeeded(activityController.getActivity())) {
				startGuide2(new MigrationGuide(this));
				return;
			}
			boolean flexibleUpdate = FlexibleUpdateGuide.isFlexibleUpdateNeeded();
			if (flexibleUpdate) {
				startGuide2(new FlexibleUpdateGuide(this));
				return;
			}
			int oldVersionCode = GeneralOptions.getInstallVersionCode();
			// Only installs whose recorded install version code is below 768 see the random
			// landscape offer, and only until it is marked seen.
			if (oldVersionCode < 768 && !OfferPrefs.isRandomLandscapeOfferSeen()) {
				startGuide2(new RandomLandscapeGuide(this));
			}
		}
	}
	
	/**
	 * A cancelled guide leaves the flag set, so the next startFirstGuide2 run finds it pending
	 * again.
	 */
	private static void clearLandscapesPending(NewLandscapesGuide guide, Event e) {
		if (guide.isCancelled()) {
			return;
		}
		GeneralOptions.putBooleanOption("new_landscapes_notification_pending", false);
	}

	/**
	 * Disposing a running guide cancels it and dispatches its finishedSignal. Chain listeners then
	 * see isCancelled and stop.
	 */
	public void stopGuides() {
		this.stopped = true;
		if (this.currentGuide != null) {
			this.currentGuide.dispose();
			this.currentGuide = null;
		}
	}
	
	/**
	 * The checkbox starts checked, so pressing OK with it unticked turns the alert off. Dismissing
	 * the dialog another way leaves the option unchanged.
	 */
	private void onCheckBoxClicked(CheckBox checkBox, DialogInterface dialog, int item) {
		GeneralOptions.setShowExternalStorageAlert(checkBox.isChecked());
	}
	
	private void showExternalStorageWarning() {
		View view = View.inflate(activityController.getActivity(), R.layout.alert_check_box, null);
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.alert_checkbox);
		checkbox.setChecked(true);
		checkbox.setText(Strings.get("Show again"));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activityController.getActivity());
		String title = Strings.get("YoWindow installed on an external storage.");
		builder.setMessage(Strings.get("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
		       .setView(view)
		       .setCancelable(true)
		       .setTitle(title)
		       .setPositiveButton("OK", (dialog, i1) -> {onCheckBoxClicked(checkbox, dialog, i1);});
		builder.create().show();

	}
	
	/**
	 * Shows the warning and finishes at once. As an inner class it reaches the activity through
	 * the enclosing controller.
	 */
	private class ExternalStorageGuide extends TimedGuide {
		public ExternalStorageGuide(GuideController controller) {
			super(controller);
		}

		@Override
		protected void launch() {
			GuideController.this.showExternalStorageWarning();
			finish();
		}
	}
	
	/**
	 * Any current guide is cancelled first, and its finish listeners run during that cancel,
	 * before the new guide is stored and started. guideClearListener drops the reference when the
	 * new guide finishes.
	 */
	public void startGuide2(Guide guide) {
		DebugLog.logSevereFormatted("GuideController", "startGuide: %s", guide);
		if (this.currentGuide != null) {
			DebugLog.logSevere("startGuide(), myCurrentGuide is not null, value=" + this.currentGuide + ", cancelled");
			this.currentGuide.cancel();
		}
		this.currentGuide = guide;
		this.currentGuide.finishedSignal.add(this.guideClearListener);
		this.currentGuide.start();
	}
	
	public void showUpdateDialog(String title) {
		String message = Strings.get("You need to update YoWindow");
		AlertDialog.Builder builder = new AlertDialog.Builder(activityController.getActivity());
		builder.setMessage(message)
	       .setCancelable(true)
	       .setIcon(R.mipmap.ic_launcher)
	       .setTitle(title)
	       .setPositiveButton(Strings.get("Update"), (di,which) -> onUpdateClicked(di,which));
		builder.create().show();
	}
	
	private void onUpdateClicked(DialogInterface di, int which) {
		this.activityController.openStoreLink();
	}
	
	/**
	 * The url is captured by the button lambda and opened only when Open is pressed.
	 */
	public void showOpenDialog(String title, String message, String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityController.getActivity());
		builder.setTitle(title)
			   .setMessage(message)
		       .setCancelable(true)
		       .setIcon(R.mipmap.ic_launcher)
		       .setPositiveButton(Strings.get("Open"), (di,which) -> onOpenClicked(url,di,which));
		builder.create().show();
	}

	private void onOpenClicked(String url, DialogInterface di, int which) {
		ActivityLauncher.openUrl(url);
	}
	
	public static class TutorialGuide extends TimedGuide {
		private final MainFragment activityController;
		/**
		 * Tracks the live instance. A second construction before the first is disposed reports an
		 * assert but still replaces it.
		 */
		private static TutorialGuide instance;
		public TutorialGuide(MainFragment activityController, GuideController controller) {
			super(controller);
			if (instance != null) {
				DebugLog.reportAssertNoDetail("ourInstance is not null");
			}
			instance = this;
			this.activityController = activityController;
		}

		@Override
		protected void onDispose() {
			super.onDispose();
			instance = null;
		}

		@Override
		protected void launch() {
			activityController.getDebugActions().showTutorial();
			finish();
		}
	}
	
	public static class InspectorTutorialGuide extends TimedGuide {
		private static InspectorTutorialGuide instance;
		public InspectorTutorialGuide(GuideController controller) {
			super(controller);
			if (instance != null) {
				DebugLog.reportAssertNoDetail("ourInstance is not null");
			}
			instance = this;
		}

		@Override
		protected void onDispose() {
			super.onDispose();
			instance = null;
		}

		@Override
		protected void launch() {
			AppCore app = getApp();
			// The tutorial start is posted to the app's thread controller instead of running on
			// the caller's thread.
			app.getThreadController().post(() -> {return startInspectorTutorial();});
		}
		
		/**
		 * Skips when isHostReady() is true. Otherwise it starts the sleep controller's help guide
		 * and waits for its onDispose, the path by which this guide finishes itself.
		 */
		private Unit startInspectorTutorial() {
			if (isHostReady()) {
				return null;
			}
			AppViewController viewController = this.getApp().getSleepController();
			TutorialInspectorTouchController tutorial = viewController.getHelpGuide();
			tutorial.onDispose.add(this.waitListener);
			tutorial.start();
			return null;
		}
		
		private EventListener waitListener = new EventListener() {
			@Override
			public void onEvent(Object event) {
				onWaitFinished((Event)event);
			}
			public void onWaitFinished(Event e) {
				if (isHostReady()) {
					return;
				}
				AppViewController viewController = InspectorTutorialGuide.this.getApp().getSleepController();
				// Removes itself from the help guide first so later disposals do not trigger it
				// again, then defers finish to the task runner.
				viewController.getHelpGuide().onDispose.remove(this);
				SystemContext.getInstance().taskRunner.post(() -> {return onWaitTimeout();});
			}
			private Unit onWaitTimeout() {
				// A cancel in the meantime has already finished the guide, so finish is not called
				// a second time.
				if (InspectorTutorialGuide.this.cancelled) {
					return null;
				}
				if (isHostReady()) {
					return null;
				}
				InspectorTutorialGuide.this.finish();
				return null;
			}
		};
	}

	/**
	 * Null when no guide is active.
	 */
	public Guide getCurrentGuide() {
		return currentGuide;
	}
	
}
