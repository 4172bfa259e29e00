/*
 * Runs the main screen: onCreateView checks startup errors, builds the helper controllers and a
 * RewardedVideoAppController, and registers for its events. Intents, activity results, alarms,
 * landscape organizer results and moment input that arrive before the controller raises onAppReady
 * are stored in pending fields, and onAppReady replays them once isAppReady is set. Activities and
 * overlays opened over the scene are counted with pushOpenPending and popOpenPending, and that
 * count decides whether a pause counts as an application pause. Scene work is queued on the
 * controller's thread controller, and UI follow-ups are posted to the task runner and check
 * isDestroyed first. onDestroyView removes the listeners and disposes each helper before the
 * controller itself.
 */
package yo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.AnalyticsEvents;
import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.intent.IntentHandler;
import rs.lib.android.util.PackageUtils;
import rs.lib.android.util.UriUtil;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.l.task.ProxyTask;
import rs.lib.core.time.Timer;
import rs.lib.filecache.FilePurgeManager;
import rs.lib.geo.EarthPosition;
import rs.lib.calendar.Strings;
import rs.lib.signal.SignalEvent;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;

import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.alarm.AlarmsRegistry;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.ActivityResultController;
import yo.app.PermissionHelper;
import yo.app.PermissionResultCallback;
import yo.app.R;
import app.gesture.AppSurfaceView;
import yo.app.forecast.widget.DraggablePanel;
import yo.app.model.LocationHolder;
import yo.app.view.AppView;
import yo.app.view.StatsOverlay;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.LocationPermissionHelper;
import yo.host.StoragePermissionWizard;
import yo.host.RandomLandscapeSettings;
import yo.host.YoHost;
import yo.host.location2.GeoLocationMonitor;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.HostModel;
import yo.host.options.GeneralOptions;
import yo.host.options.LandscapeParams;
import yo.host.options.SoundVolume;
import yo.host.ui.FiveStarDialog;
import yo.host.ui.StoreHelper;
import yo.host.ui.help.HelpController;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.LandscapeStorage;
import yo.host.ui.landscape.thumbnail.ContentInfoLoader;
import yo.host.ui.landscape.livedata.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.data.model.LandscapeOrganizerResult;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.host.ui.location.organizer.event.OrganizerResultEvent;
import yo.host.ui.location.organizer.request.PermissionRequest;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.host.ui.widgetpicker.WidgetPicker;
import yo.lib.gl.landscapes.NativeLandscapes;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.radar.RadarActivity;
import yo.radar.tile.geo.TileUrls.Region;
import yo.skyeraser.activity.SkyEraserActivity;
import yo.skyeraser.ui.fragment.HighlightTarget;
import yo.skyeraser.ui.view.ProgressView;

public class MainFragment extends BaseFragment {
	/**
	 * Static, so one value is shared by every instance; while it is true, each lifecycle method
	 * returns right after the super call and no controllers are built.
	 */
	private static boolean isFinished;
	/**
	 * Only gates extra debug log lines; no behaviour depends on it.
	 */
	public static boolean DEBUG;

	private RelativeLayout contentLayout;
	/**
	 * If true, {@link #onCreate(Bundle)} called for the first time, (not restored from UI terminated state)
	 */
	private boolean isFirstCreate;
	/**
	 * Kept from onCreate because the location organizer is built much later, in onAppReady, and
	 * restores its search state from this bundle then.
	 */
	private Bundle savedState;
	/**
	 * Set by onNewIntent and consumed by the next onResumeSequence through processPendingInput,
	 * which clears it before applying the date, time and location.
	 */
	private ActivityInput pendingInput;
	/**
	 * Holds an intent that arrived before isAppReady; onAppReady hands it to
	 * handleAfterReadyIntent once and then clears it.
	 */
	private Intent pendingIntent;
	/**
	 * Only the latest pre-ready activity result is kept: a second one overwrites the first and
	 * logs a severe message. onAppReady replays it with after set to false.
	 */
	private ActivityResult pendingActivityResult;
	/**
	 * At most one landscape select task is tracked; every preview path cancels a running one
	 * before creating the next, and onDestroyView cancels it.
	 */
	private YoStageLandscapeSelectTask landscapeSelectTask;
	private GuideController guideController;
	private NotificationIntentHandler notificationIntentHandler;
	private OverflowMenu overflowMenu;
	private ShareController shareController;
	/**
	 * When true, the next onResume clears it and then calls share(), so the share runs once after
	 * the screen is back.
	 */
	private boolean sharePendingOnResume;
	private FiveStarDialog fiveStarDialog;
	private FeedbackMailer feedbackMailer;
	private DebugActions debugActions;
	private StatsOverlay statsOverlay;
	private AppIndexController appIndexController;
	private MainAlarmController alarmController;
	private ExternalLinkTracker externalLinkTracker;
	private HelpController helpController;
	private WidgetPicker widgetPicker;
	private BackStackController backStackController;
	private ExitAdController exitAdController;
	private SubscriptionController subscriptionController;
	private AppUpdateController appUpdateController;
	private PermissionHelper permissionHelper;
	private LocationPermissionHelper locationPermissionWizard;
	private yo.AppCenterSetup appCenterSetup;
	/**
	 * Restored from the "search_opened" key written by onSaveInstanceState; onStartSequence
	 * reopens the search and clears it, so it takes effect once.
	 */
	private boolean hasSearchOpened;
	/**
	 * Five-second single-shot timer that is started in onAppReady and restarted by each surface
	 * touch; its event reapplies the system UI visibility.
	 */
	private Timer splashTimer;
	/**
	 * Cached main location info. It is written on the task runner by listenerLocation and read by
	 * getMainInfo2, which checks that thread, and by openRadarActivity as a coordinate fallback.
	 */
	private LocationInfo mainLocationInfo;
	/**
	 * Set by openLandscapeOrganizer and invoked once in onLandscapeOrganizerFinish, which then
	 * clears it, so each opening gets at most one callback.
	 */
	private IntentHandler landscapeOrganizerCallback;
	/**
	 * A landscape organizer result that came before isAppReady; onAppReady passes it to
	 * onLandscapeResult, which clears it after handling.
	 */
	private LandscapeOrganizerResult pendingLandscapeResult;
	private ProgressView progressView;
	/**
	 * An alarm that started before isAppReady. onAppReady shows its prompt last and clears it, and
	 * onStop also drops it.
	 */
	private AlarmInstance pendingAlarm;
	protected RewardedVideoAppController mainController;
	private LocationSearchController locationOrganizer;
	private ActivityResultController activityResultManager;

	/**
	 * Registered on the alarm registry in onStart and removed in onStop, so alarms are only taken
	 * while the fragment is started.
	 */
	private EventListener<AlarmInstance> alarmListener = new EventListener<AlarmInstance>() {
		@Override
		public void onEvent(AlarmInstance event) {
			onAlarmStarted(event);
		}

		// Releases the activity's resources first, then shows the prompt at once when the app is
		// ready. Before ready, an alarm whose action matches the pending intent is left to that
		// intent's handling; any other is stored in pendingAlarm for onAppReady.
		public void onAlarmStarted(AlarmInstance event) {
			DebugLog.logDebugFormatted("MainFragment", "onAlarmStarted id=%d, appReady=%b", event.id, isAppReady);
			if (!getMainActivity().isResourcesReleased()) {
				getMainActivity().onReleaseResources();
			}

			if (isAppReady) {
				alarmController.onAlarmPrompt(event);
				return;
			}
			if (pendingIntent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(pendingIntent.getAction())) {
				// the alarm is handled together with the pending intent
				return;
			}
			DebugLog.logDebugTagged("MainFragment", "onAlarmStarted: setting as pending");
			pendingAlarm = event;
		}
	};
	private EventListener<Event> listenerSplashHide = e -> onSplashHideEvent(e);
	private EventListener<Event> listenerPreloadFinish = e -> onPreloadFinishEvent(e);
	private EventListener<Event> listenerAppReady = e -> onAppReadyEvent(e);
	private EventListener<Event> listenerOrganizerFinish = e -> onOrganizerFinishEvent(e);
	private EventListener<Event> listenerInfoResult = e -> onInfoResultEvent(e);
	private EventListener<Event> listenerLocationSelect = e -> onLocationSelectEvent(e);
	private AppEventListener listenerLocationProperties = e -> onLocationPropertiesResult(e);
	private AppEventListener listenerPhotoEditor = e -> onPhotoEditorResult(e);
	private EventListener<Event> listenerSplash = e -> onSplashEvent(e);
	/**
	 * Forwards configuration changes from MainActivity to the controller, and to the location
	 * organizer only while it is shown; it is added in onCreateView and removed in onDestroyView.
	 */
	private EventListener<Event> listenerConfiguration = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			handleEvent(e);
		}

		public void handleEvent(Event e) {
			mainController.onConfigurationChanged();
			if (locationOrganizer != null && locationOrganizer.isShown()) {
				locationOrganizer.onConfigurationChanged();
			}
		}
	};
	/**
	 * Added to the surface's touch events in onAppReady and removed in onDestroyView.
	 */
	private EventListener<Event> listenerTouch = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			handleEvent(e);
		}

		// Once ready, each touch restarts the splash timer, so the system UI is reapplied five
		// seconds after the last touch: touches at 0 s and 3 s make it fire at about 8 s. Every
		// touch also stamps lastResumeTime.
		public void handleEvent(Event e) {
			if (isAppReady) {
				splashTimer.cancel();
				splashTimer.start();
			}
			lastResumeTime = System.currentTimeMillis();
		}
	};
	private EventListener<Event> listenerSettingsChanged = e -> onSettingsChangedEvent(e);
	private AppEventListener listenerSettingsResult = e -> onSettingsResult(e);
	private Observer<LandscapeOrganizerResult> landscapeLiveData = result -> onLandscapeResultReceived(result);
	private Observer<Boolean> landscapeVisibleLiveData = value -> onLandscapeClosed(value);
	private EventListener<Event> listenerSplashTimer = e -> onSplashTimerEvent(e);
	private EventListener listenerStage = e -> onStageEvent((Event) e);
	/**
	 * Added with addOnce to the location permission wizard; clearing the field lets
	 * startLocationPermissionWizard start a new wizard without treating the old one as pending.
	 */
	private EventListener listenerWizard = new EventListener() {
		@Override
		public void onEvent(Object e) {
			locationPermissionWizard = null;
		}
	};
	private EventListener<Event> listenerStart = e -> onFileTasksStart(e);
	private EventListener<Event> listenerFinish = e -> onFileTasksFinish(e);
	private EventListener<Event> listenerLocation = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Only deltas that change all data or the info trigger a refresh; the refresh is
			// posted to the task runner, where mainLocationInfo is read, and skipped if the
			// fragment was destroyed meanwhile.
			LocationDelta delta = (LocationDelta) ((SignalEvent) e).data;
			if (delta.all || delta.info) {
				SystemContext.getInstance().taskRunner.post(new Function0<Unit>() {
					@Override
					public Unit invoke() {
						if (isDestroyed) {
							return null;
						}
						mainLocationInfo = mainController.getModel().getLocation().getMainInfo();
						return null;
					}
				});
			}
		}
	};
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the fragment; it is used only for the delayed call after the search closes.
	 */
	private Handler handler = new Handler();
	private boolean hasFocus = false;
	private boolean isStarted = false;
	private boolean isAppReady = false;
	private boolean isAppReadyListening = false;
	private boolean isResumed = false;
	/**
	 * -1 means no code is waiting; openActivity stores a code here while the fragment is not
	 * resumed, and onPostResume dispatches and resets it.
	 */
	private int pendingOpenCode = -1;
	private int lastCode = -1;
	/**
	 * Incremented by pushOpenPending and decremented by popOpenPending. When it is 0, nothing
	 * opened from this fragment is in front, and a pause is treated as an application pause.
	 * onAppReady hands a non-zero count to the controller.
	 */
	private int startCount = 0;
	/**
	 * Counts onCreateView calls that pass the startup checks; a value above 1 is logged as severe.
	 */
	private int createCount = 0;
	private long lastResumeTime = 0L;
	/**
	 * While true, openLandscapeOrganizer shows the organizer as a child fragment in this screen
	 * instead of starting LandscapeOrganizerActivity.
	 */
	private boolean isFirstLaunch = true;

	/**
	 * Returns early when isFinished. Otherwise it keeps the saved bundle, derives isFirstCreate
	 * from it being null and copies the pause state from the host, which must be a MainActivity.
	 * The search flag is read only when state is being restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinished) {
			return;
		}

		savedState = savedInstanceState;
		isFirstCreate = savedInstanceState == null;
		isPaused = ((MainActivity) getActivity()).isPaused();

		if (!isFirstCreate) {
			hasSearchOpened = savedInstanceState.getBoolean("search_opened", false);
		}

		appCenterSetup = new yo.AppCenterSetup();
		appCenterSetup.initialize(getActivity());
	}

	/**
	 * The root layout is inflated first, so every early return still hands back a view. An early
	 * return leaves mainController null, and each later lifecycle method checks that and skips its
	 * work.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
		}
		Intent intent = getActivity().getIntent();
		long t0 = System.currentTimeMillis();
		this.rootView = inflater.inflate(R.layout.mobile_root_fragment, container, false);

		if (isFinished) {
			return this.rootView;
		}

		DeviceConfig.emulatedLayout = false;

		getActivity().getWindow().setBackgroundDrawable(null);

		// A host init error shows a dialog whose OK button finishes the activity; no controllers
		// are created.
		if (YoHost.getInstance().initError != null) {
			showStartupError(YoHost.getInstance().initError);
			return this.rootView;
		}
		if (SystemContext.nativeLoadFailed) {
			StoreHelper.showIncompatibleDialog(getActivity(), "rslib");
			Crashlytics.logException(new RuntimeException("Rslib load error reported"));
			return this.rootView;
		}

		// A non-null SystemContext.packageName is reported through the incompatible dialog and a
		// logged exception, and startup stops here.
		if (SystemContext.packageName != null) {
			StoreHelper.showIncompatibleDialog(getActivity(), SystemContext.packageName);
			Crashlytics.logException(new RuntimeException("Resource NOT found dialog shown"));
			return this.rootView;
		}

		createCount++;
		if (createCount > 1) {
			DebugLog.logSevere("MainFragment.onCreate() called more than 1 time, count=" + createCount);
		}

		progressView = (ProgressView) this.rootView.findViewById(R.id.progress_view);

		// Once this block runs, these helpers are non-null; onDestroyView relies on that and
		// disposes most of them without null checks after its own mainController check.
		guideController = new GuideController(this);
		helpController = new HelpController(this);
		notificationIntentHandler = new NotificationIntentHandler(this);
		overflowMenu = new OverflowMenu(this);
		shareController = new ShareController(this);
		fiveStarDialog = new FiveStarDialog(this);
		appIndexController = new AppIndexController(this);
		alarmController = new MainAlarmController(this);
		externalLinkTracker = new ExternalLinkTracker(this);
		exitAdController = new ExitAdController(this);
		feedbackMailer = new FeedbackMailer(this);
		debugActions = new DebugActions(this);
		permissionHelper = new PermissionHelper(this);
		activityResultManager = new ActivityResultController();
		// Request codes 19, 21 and 22 route results for settings, location properties and the
		// photo editor. Request code 18 is handled separately in handleActivityResult().
		activityResultManager.addListener(19, listenerSettingsResult);
		activityResultManager.addListener(21, listenerLocationProperties);
		activityResultManager.addListener(22, listenerPhotoEditor);
		appUpdateController = new AppUpdateController(this);

		RelativeLayout layout = this.contentLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);

		// The launch intent is handled only on a fresh create, so a fragment recreated from saved
		// state does not replay it.
		if (this.isFirstCreate) {
			handleIntent(intent);
		}

		ActivityInput input = new ActivityInput();
		try {
			// On a parse failure a toast is shown, but the input object is still handed to the
			// controller with whatever fields were set.
			input.parseIntent(intent);
		} catch (InvalidInputException e) {
			Toast.makeText(getActivity(), Strings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
		}

		// The listeners are attached before init() is called, so an event that init() raises at
		// once still reaches this fragment.
		this.mainController = new RewardedVideoAppController(this);
		this.mainController.input = input;
		this.mainController.onSplashHide.add(listenerSplashHide);
		this.mainController.onPreloadFinish.add(listenerPreloadFinish);
		this.mainController.onAppReady.add(listenerAppReady);
		this.mainController.onInitialized.add(listenerSplash);
		this.mainController.init();
		this.mainController.attachView(layout);

		((MainActivity) this.mainController.getFragment().getActivity()).configurationEvents.add(listenerConfiguration);

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 5000 ms, one repeat. When it fires, onSplashTimerEvent() reapplies the system UI.
		this.splashTimer = new Timer(5000L, 1);
		this.splashTimer.getEventDispatcher().add(listenerSplashTimer);
		this.backStackController = new BackStackController(this.mainController, getMainActivity());

		// A location id in the launch intent becomes the back stack's root location before the app
		// is ready.
		if (input.locationId != null) {
			this.backStackController.changeRootLocation(input.locationId);
		}

		long t1 = System.currentTimeMillis();

		// When an organizer fragment survived recreation, its view model results are observed
		// again. If it is still visible, the open count is raised so that closing it later through
		// back or a result, which pops the count, stays balanced.
		if (savedInstanceState != null && getLandscapeOrganizer() != null) {
			LandscapeOrganizerFragment organizer = getLandscapeOrganizer();
			observeFragment(organizer);
			if (!organizer.isHidden()) {
				Toast.makeText(getActivity(), "Landscape organizer restored and visible", Toast.LENGTH_LONG).show();
				pushOpenPending();
			}
		}

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onCreateView(), ms=" + (t1 - t0));
		}

		return this.rootView;
	}

	/**
	 * Skips cleanup when startup never built the controller. isDestroyed is set first so that
	 * queued lambdas that check it stop. Helpers are disposed before the controller because the
	 * later steps still read its view and model. The location organizer and settings listener are
	 * removed only if onAppReady ran, and the location and alarm listeners only if the post-ready
	 * step added them.
	 */
	@Override
	public void onDestroyView() {
		if (isFinished || mainController == null) {
			super.onDestroyView();
			return;
		}
		isDestroyed = true;

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onDestroyView()");
		}

		mainController.onSplashHide.remove(listenerSplashHide);
		this.mainController.onPreloadFinish.remove(listenerPreloadFinish);
		this.mainController.onInitialized.remove(listenerSplash);
		this.mainController.onAppReady.remove(listenerAppReady);
		this.contentLayout = null;

		// Records when the main screen was destroyed in the general options.
		GeneralOptions.setAppDestroyTime(DateUtil.currentTime());

		if (helpController != null) {
			helpController.detach();
		}

		notificationIntentHandler.release();
		notificationIntentHandler = null;

		if (guideController != null) {
			guideController.stopGuides();
			guideController = null;
		}

		if (widgetPicker != null) {
			widgetPicker.release();
			widgetPicker = null;
		}

		splashTimer.getEventDispatcher().remove(listenerSplashTimer);
		splashTimer = null;
		overflowMenu.release();
		overflowMenu = null;

		shareController.stop();
		shareController = null;

		fiveStarDialog.dispose();
		fiveStarDialog = null;

		appIndexController.dispose();
		appIndexController = null;

		alarmController.dispose();
		alarmController = null;

		permissionHelper.dispose();
		permissionHelper = null;

		activityResultManager.dispose();
		activityResultManager = null;

		feedbackMailer = null;
		debugActions = null;
		externalLinkTracker.dispose();
		externalLinkTracker = null;
		if (statsOverlay != null) {
			statsOverlay.detach();
			statsOverlay = null;
		}

		exitAdController.dispose();
		exitAdController = null;

		if (this.subscriptionController != null) {
			this.subscriptionController.dispose();
			this.subscriptionController = null;
		}

		appUpdateController.dispose();
		appUpdateController = null;

		// A select task still running would work on a stage that is about to be disposed, so it is
		// cancelled here.
		if (landscapeSelectTask != null) {
			if (landscapeSelectTask.isRunning()) {
				landscapeSelectTask.cancel();
			}
			landscapeSelectTask = null;
		}

		// The touch listener is removed before the surface view leaves the layout, so no touch
		// reaches the fragment after this.
		AppView view = this.mainController.getView();
		if (view != null) {
			AppSurfaceView surfaceView = view.surfaceView;
			if (surfaceView != null) {
				RelativeLayout layout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);
				surfaceView.touchEvents.remove(this.listenerTouch);
				layout.removeView(surfaceView);
			}
		}

		if (this.isAppReady) {
			YoHost.getInstance().getModel().getLocationManager();
			disposeLocationOrganizer();
			Options.getRead().onChange.remove(this.listenerSettingsChanged);
		}

		// Mirrors the debug-only registration in onAppReady, which uses the same flag.
		if (DebugFlags.isDebug) {
			CompositeTask taskGroup = FilePurgeManager.getInstance().getRunningFileTasks();
			taskGroup.onStartSignal.remove(this.listenerStart);
			taskGroup.onFinishSignal.remove(this.listenerFinish);
		}

		((MainActivity) this.mainController.getFragment().getActivity()).configurationEvents.remove(this.listenerConfiguration);

		// isAppReadyListening is set on the controller thread in onAppPostReadyHelper, so this
		// block runs only if that step ran; it clears the thread controller's queue before
		// removing the location and alarm listeners.
		if (isAppReadyListening) {
			this.mainController.getThreadController().clear();
			Location location = mainController.getModel().getLocation();
			mainLocationInfo = location.getMainInfo();
			location.onChange.remove(this.listenerLocation);
			view.hud.getMenu().getAlarmComponent().pressListeners.remove(this.listenerStage);
		}

		// After this, isDisabled() returns true, so preview and import callbacks that arrive late
		// return without touching the stage.
		mainController.dispose();
		mainController = null;

		this.rootView = null;
		this.backStackController.dispose();
		detachLandscapeOrganizer();
		super.onDestroyView();
	}

	/**
	 * Marks the fragment destroyed even if onDestroyView did not run its cleanup; it returns early
	 * for the same finished or no-controller cases.
	 */
	@Override
	public void onDestroy() {
		if (isFinished || mainController == null) {
			super.onDestroy();
			return;
		}
		isDestroyed = true;

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onDestroy()");
		}

		super.onDestroy();
	}

	/**
	 * Replaces the activity's intent, so a later getIntent() returns this one. The parsed input is
	 * kept in pendingInput for the next resume sequence, and the intent itself goes through
	 * handleIntent, which acts now or defers until ready.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (isFinished) {
			return;
		}
		long t0 = System.currentTimeMillis();

		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onNewIntent(), action=" + action);
		}
		if (getActivity() != null) {
			getActivity().setIntent(intent);
		}

		ActivityInput input = new ActivityInput();
		try {
			input.parseIntent(intent);
		} catch (InvalidInputException e) {
			Toast.makeText(getActivity(), Strings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
		}
		pendingInput = input;
		handleIntent(intent);
		long t1 = System.currentTimeMillis();
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onCreateView(), ms=" + (t1 - t0));
		}
	}

	/**
	 * Writes the "search_opened" flag that onCreate reads back; the organizer's own search state
	 * is saved only while it is shown.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		DebugLog.logDebugTagged("MainFragment", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (isFinished) {
			return;
		}

		if (locationOrganizer != null) {
			boolean searchOpened = locationOrganizer.isShown();
			outState.putBoolean("search_opened", searchOpened);
			if (searchOpened) {
				locationOrganizer.saveState(outState);
			}
		}
	}

	/**
	 * The alarm listener is added and the registry's background flag cleared before the finished
	 * check, so this happens even when the fragment does nothing else; onStop reverses both.
	 */
	@Override
	public void onStart() {
		AlarmsRegistry alarmsRegistry = YoHost.getInstance().getAlarmManager();
		alarmsRegistry.onAlarmStarted.add(alarmListener);
		alarmsRegistry.isInBackground = false;
		if (isFinished || mainController == null) {
			super.onStart();
			return;
		}

		long t0 = System.currentTimeMillis();
		super.onStart();

		this.isStarted = true;

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onStart()");
		}

		mainController.onStart();

		// Before ready, onAppReady runs the start sequence itself if isStarted is still true by
		// then.
		if (isAppReady) {
			onStartSequence();
		}

		long t1 = System.currentTimeMillis();

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onStart(), ms=" + (t1 - t0));
		}
	}

	/**
	 * Alarms started while stopped are not kept: the listener is removed and pendingAlarm cleared
	 * before anything else.
	 */
	@Override
	public void onStop() {
		AlarmsRegistry alarmsRegistry = YoHost.getInstance().getAlarmManager();
		alarmsRegistry.isInBackground = true;
		alarmsRegistry.onAlarmStarted.remove(alarmListener);
		pendingAlarm = null;
		if (isFinished || mainController == null) {
			super.onStop();
			return;
		}
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onStop()");
		}

		this.isStarted = false;
		if (isAppReady) {
			onStopSequence();
		}

		mainController.onStop();
		super.onStop();
	}

	/**
	 * isPaused is set before updateSoundVolume, which then sets the volume to 0. The application
	 * pause runs only when startCount is 0, so a pause caused by an activity opened from this
	 * fragment leaves the scene state alone. Before ready, only the controller is paused.
	 */
	@Override
	public void onPause() {
		if (isFinished || mainController == null) {
			super.onPause();
			return;
		}

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onPause()");
		}
		super.onPause();
		this.isPaused = true;
		this.isResumed = false;
		this.mainController.onPause();

		if (!(this.isAppReady)) {
			return;
		}
		this.alarmController.onPause();
		updateSoundVolume();
		if (this.startCount == 0) {
			onApplicationPause();
		}
		// Pauses end by flushing the platform HTTP response cache, if one is installed.
		sendHttpCacheFlush();
	}

	/**
	 * isPaused is cleared before updateSoundVolume, so the stored volume is restored; the
	 * ready-only steps reapply alarms, volume, system UI and the resume sequence.
	 */
	@Override
	public void onResume() {
		if (isFinished || mainController == null) {
			super.onResume();
			return;
		}

		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onResume()");
		}

		super.onResume();

		this.isPaused = false;
		this.mainController.onResume();
		this.appUpdateController.checkInstallStatus();

		if (isAppReady) {
			this.alarmController.onResume();
			updateSoundVolume();
			updateSystemUi();
			onResumeSequence();
		}

		if (sharePendingOnResume) {
			sharePendingOnResume = false;
			getShareController().share();
		}

		if (locationOrganizer != null && locationOrganizer.isShown()) {
			locationOrganizer.onActivityResume();
		}
	}

	/**
	 * Only records the focus state and logs it in debug builds.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (DEBUG) {
			DebugLog.logDebug("onWindowFocusChanged(), hasFocus=" + hasFocus);
		}
		this.hasFocus = hasFocus;
	}

	/**
	 * Before ready, the result is stored and replayed by onAppReady; after ready it is handled at
	 * once with after set to true.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onActivityResult(), requestCode=" + requestCode);
		}
		if (this.isAppReady) {
			handleActivityResult(requestCode, resultCode, data, true);
		} else {
			if (this.pendingActivityResult != null) {
				DebugLog.logSevere("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
			}
			this.pendingActivityResult = new ActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The fragment counts as resumed only here, so an action code deferred by openActivity runs
	 * after the activity is fully resumed.
	 */
	@Override
	public void onPostResume() {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onPostResume()");
		}
		isResumed = true;
		if (pendingOpenCode != -1) {
			dispatchOpenActivity(pendingOpenCode);
			pendingOpenCode = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Back is offered to the handlers in a fixed order and the first that consumes it wins:
	 * wallpaper preview exit, fullscreen mode, location organizer, landscape organizer, screen
	 * controller, back stack, then the exit ad. Returning false lets the activity handle back,
	 * which happens before ready and when nothing consumes it.
	 */
	@Override
	public boolean onBackPressed() {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onBackPressed()");
		}
		if (isFinished) {
			return false;
		}
		if (!this.isAppReady) {
			return false;
		}
		if (DebugLog.isWallpaperMode) {
			mainController.getThreadController().queueEvent(() -> {
				onWallpaperRequest();
			});
			return true;
		}
		if (DebugLog.isFullscreenMode) {
			return true;
		}
		if (this.locationOrganizer.handleBackPressed()) {
			return true;
		}

		LandscapeOrganizerFragment organizerFragment = getLandscapeOrganizer();
		// If the organizer does not consume back itself, it is hidden here and the count raised
		// when it opened is popped.
		if (organizerFragment != null && organizerFragment.isVisible()) {
			LiveData<LandscapeOrganizerResult> result = ViewModelProviders.of(organizerFragment)
					.get(LandscapeOrganizerViewModel.class).getResult();
			Utils.assertTrue(result.hasActiveObservers(), "No result observers active!");
			if (result.hasActiveObservers() && organizerFragment.handleBackPressed()) {
				return true;
			}
			popOpenPending();
			hideLandscapeOrganizer();
			return true;
		}

		if (this.mainController.getScreenController().onBackPressed()) {
			return true;
		}

		if (backStackController.goBack()) {
			return true;
		}

		// The exit ad needs widgets enabled, the ad allowed, portrait orientation or a non-phone
		// layout, and a launch count at least the remote minimum, unless this is a debug build.
		// With a minimum of 3 and a launch count of 2, no dialog opens and back falls through to
		// false.
		int orientation = mainController.getView().surfaceView.getResources().getConfiguration().orientation;
		long launchCount = YoHost.getInstance().getRemoteConfigController().getConfigLong("exit_ad_minimal_launch_count");
		if (YoHost.getInstance().getModel().getWidgets().isEnabled()
				&& GeneralOptions.isExitAdAllowed()
				&& (orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceConfig.phoneLayout)
				&& (GeneralOptions.getLaunchCount() >= launchCount || DebugFlags.isDebug)) {
			exitAdController.openDialog();
			return true;
		}

		return false;
	}

	private void onWallpaperRequest() {
		mainController.getWallpaperController().exitPreview();
	}

	/**
	 * Runs gates in order: a required update sends the user to the in-app update or the store page
	 * and stops; an install of both editions outside test builds shows the uninstall dialog and
	 * stops. A shared image opens the photo editor at once, even before ready. Every other intent
	 * is handled now if ready or stored in pendingIntent.
	 */
	private void handleIntent(Intent intent) {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.handleIntent() " + intent);
		}

		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		String action = intent.getAction();

		intent.getData();

		if (YoHost.getInstance().getRemoteConfigController().isMandatoryUpdateRequired()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On Lollipop and newer the in-app update check runs; its callback opens the store
				// page only when it reports a LibException.
				this.appUpdateController.checkUpdate(1, availabilityResult -> onLibException(availabilityResult));
				return;
			}
			this.appUpdateController.openStorePage();
			return;
		}

		if (!DebugFlags.isTestBuild && (HostModel.edition == HostModel.Edition.UNLIMITED && PackageUtils.isPackageInstalled(activity, "yo.app.free")
				|| HostModel.edition == HostModel.Edition.FREE && PackageUtils.isPackageInstalled(activity, "yo.app"))) {
			StoreHelper.showUninstallFreeDialog(activity);
			return;
		}

		if (Intent.ACTION_SEND.equals(action) && FileUtils.isImageType(intent.getType())) {
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			openPhotoEditor(uri);
			return;
		}

		// An alarm intent frees the activity's resources right away, whether or not the app is
		// ready.
		if (intent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())
				&& !getMainActivity().isResourcesReleased()) {
			getMainActivity().onReleaseResources();
		}
		if (isAppReady) {
			handleAfterReadyIntent(intent);
		} else {
			pendingIntent = intent;
		}
	}

	/**
	 * A null exception means the update check raised no error, so nothing happens.
	 */
	private void onLibException(LibException e) {
		if (e == null) {
			return;
		}
		appUpdateController.openStorePage();
	}

	public FeedbackMailer getFeedbackMailer() {
		return this.feedbackMailer;
	}

	private void onSplashHideEvent(Event e) {
		hideSplashView();
	}

	/**
	 * The splash view is set to GONE only when the highlight's out animation signals it has
	 * finished; addOnce keeps that handler from running again.
	 */
	private void hideSplashView() {
		View view = rootView.findViewById(R.id.splash_view);
		HighlightTarget highlight = new HighlightTarget(view);
		highlight.onFinishSignal.addOnce((e) -> hideView(view, e));
		highlight.animateOut();
	}

	private static void hideView(View view, Object e) {
		view.setVisibility(View.GONE);
	}

	private void onPreloadFinishEvent(Event e) {
		resetSystemUi();
	}

	/**
	 * Only reapplies the sound volume; the location manager call has no effect on this fragment.
	 */
	private void resetSystemUi() {
		updateSoundVolume();
		YoHost.getInstance().getModel().getLocationManager();
	}

	private void onAppReadyEvent(Event e) {
		onAppReady();
	}

	/**
	 * Ignored after destruction. A preload error shows the incompatible dialog and leaves
	 * isAppReady false, so every pending item stays unhandled. Otherwise it sets the flag, catches
	 * up with the current lifecycle state, and replays the pending items in this order: intent,
	 * activity result, landscape result, then alarm. A second call throws.
	 */
	public void onAppReady() {
		DebugLog.logSevereTagged("MainFragment", "afterAppReady");

		if (this.isDestroyed) {
			return;
		}

		if (this.mainController.preloadError != null) {
			Crashlytics.setString("preloadError", "" + this.mainController.preloadError.getErrorId());
			Crashlytics.logException(new RuntimeException("App.preloadError reported"));
			StoreHelper.showIncompatibleDialog(getActivity(), "app.preload " + this.mainController.preloadError.getMessage());
			return;
		}

		if (this.isAppReady) {
			throw new IllegalStateException("App already started");
		}
		this.isAppReady = true;
		// pushOpenPending only counts before ready, so the accumulated count is handed to the
		// controller now.
		if (this.startCount != 0) {
			this.mainController.setPendingActivityCount(this.startCount);
		}
		this.externalLinkTracker.logLaunchStats();
		updateWindowFlags();
		AlarmInitReceiver.registerAlarms(getActivity());
		mainLocationInfo = mainController.getModel().getLocation().getMainInfo();
		// The stored launch count is incremented and written back: a stored 4 becomes 5, and 5 is
		// also set as an analytics user property.
		long launchCount = GeneralOptions.getLaunchCount() + 1;
		GeneralOptions.setLaunchCount(launchCount);
		SystemContext.getInstance().firebaseAnalytics.setUserProperty("launch_count", "" + launchCount);
		YoHost.getInstance().analyticsLogger.logEvent("main_activity_launch");

		createLocationOrganizer();
		this.overflowMenu.init();

		this.statsOverlay = new StatsOverlay(this);
		this.statsOverlay.attach();
		this.splashTimer.start();
		this.exitAdController.start();

		AppSurfaceView surfaceView = this.mainController.getView().surfaceView;
		surfaceView.touchEvents.add(listenerTouch);

		if (HostModel.isSubscriptionEnabled()) {
			this.subscriptionController = new SubscriptionController(this);
			this.subscriptionController.start();
		}

		// Start and resume steps skipped while not ready run here to match the current state. If
		// the fragment is paused and nothing is open over it, the application pause runs instead
		// of the resume sequence.
		if (this.isStarted) {
			onStartSequence();
		}

		if (this.isPaused) {
			if (startCount == 0) {
				onApplicationPause();
			}
		} else {
			onResumeSequence();
		}
		applyDisplayOptions();

		Options.getRead().onChange.add(listenerSettingsChanged);

		boolean guideSkipped = false;

		// The pending intent's handler reports whether it showed its own guide, alarm, permission
		// request or content; only when it did not is the first guide started below.
		if (pendingIntent != null) {
			guideSkipped = handleAfterReadyIntent(pendingIntent);
			pendingIntent = null;
		}

		GeoLocationMonitor geoLocationMonitor = (GeoLocationMonitor) YoHost.getInstance().getModel()
				.getLocationManager().getGeoLocationMonitor();

		// otherwise guide will be started
		if (!guideSkipped) {
			guideController.startFirstGuide2();
		}

		// Replayed with after set to false so the result manager can tell a deferred result from a
		// live one.
		if (pendingActivityResult != null) {
			handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(),
					pendingActivityResult.getData(), false);
		}

		if (pendingLandscapeResult != null) {
			onLandscapeResult(pendingLandscapeResult);
		}

		debugActions.runTests();

		if (DebugFlags.isDebug) {
			CompositeTask taskGroup = FilePurgeManager.getInstance().getRunningFileTasks();
			taskGroup.onStartSignal.add(listenerStart);
			taskGroup.onFinishSignal.add(listenerFinish);
		}

		// The listener setup that needs the scene runs on the controller's thread, after
		// everything above.
		mainController.getThreadController().queueEvent(() -> {
			onAppReadyTasks();
		});

		if (pendingAlarm != null) {
			alarmController.onAlarmPrompt(pendingAlarm);
			pendingAlarm = null;
		}
	}

	private void onAppReadyTasks() {
		onAppPostReadyHelper();
	}

	/**
	 * Called once from onAppReady. Saved search state is restored only if the fragment was
	 * recreated, and its permission requests go through requestPermissions with request code 2.
	 */
	private void createLocationOrganizer() {
		this.locationOrganizer = new LocationSearchController(this);
		if (this.savedState != null) {
			this.locationOrganizer.restoreState(savedState);
		}

		this.locationOrganizer.setActivityResultController(activityResultManager);
		this.locationOrganizer.onOrganizerFinish.add(listenerOrganizerFinish);
		this.locationOrganizer.infoResults.add(listenerInfoResult);
		this.locationOrganizer.closeResults.add(listenerLocationSelect);
		this.locationOrganizer.permissionRequests.add(e -> requestPermissions(((PermissionRequest) e).permissions, ((PermissionRequest) e).callback));
		this.locationOrganizer.setCallback(this.backStackController);
	}

	/**
	 * Called from onDestroyView only after ready, which is when the organizer exists; it removes
	 * the listeners added in createLocationOrganizer and destroys the organizer.
	 */
	private void disposeLocationOrganizer() {
		this.locationOrganizer.onOrganizerFinish.remove(listenerOrganizerFinish);
		this.locationOrganizer.infoResults.remove(listenerInfoResult);
		this.locationOrganizer.closeResults.remove(listenerLocationSelect);
		this.locationOrganizer.onDestroy();
		this.locationOrganizer = null;
	}

	private void onOrganizerFinishEvent(Event e) {
		OrganizerResultEvent event = (OrganizerResultEvent) e;
		onLandscapeOrganizerFinish(event.resultCode, event.data);
	}

	private void onInfoResultEvent(Event e) {
		openLocationPropertiesActivity((OpenActivityEvent) e);
	}

	private void onLocationSelectEvent(Event e) {
		LocationSearchController.LocationSelection event = (LocationSearchController.LocationSelection) e;
		onLocationSelectResult(event.locationId, event.isHome, event.locationChanged);
	}

	/**
	 * Ignored with a severe log before ready. It relies on subscriptionController, which
	 * onAppReady creates only when subscriptions are enabled.
	 */
	public void startBillingFlow(int subCode) {
		if (!this.isAppReady) {
			DebugLog.logSevere("openSubscriptionActivity() was not called");
			return;
		}
		this.subscriptionController.openSubscription(subCode);
	}

	/**
	 * The open count is raised before the event code is checked. Only code 9 starts the location
	 * properties screen, with request code 21, whose result comes back to
	 * onLocationPropertiesResult.
	 */
	private void openLocationPropertiesActivity(OpenActivityEvent event) {
		if (DEBUG) {
			DebugLog.logDebug("openActivity()");
		}
		pushOpenPending();
		if (event.code == 9) {
			Intent i = new Intent(getActivity(), LocationPropertiesActivity.class);
			i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle b = new Bundle();
			b.putAll(event.extras);
			i.putExtras(b);
			activityResultManager.startActivityForResult(21, this, i);
		}
	}

	/**
	 * The first result argument, read as a foreground flag elsewhere in this class, decides
	 * whether the open count is popped. A null data intent stops after that; otherwise the
	 * location manager reloads and the shown organizer gets the result.
	 */
	private void onLocationPropertiesResult(ActivityResultController.ActivityResultEvent event) {
		if ((Boolean) event.args[0]) {
			popOpenPending();
		}
		if (event.data == null) {
			return;
		}
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		locationManager.invalidate();
		locationManager.apply();
		if (locationOrganizer.isShown()) {
			locationOrganizer.onLocationPropertiesResult(event.data);
		}
	}

	/**
	 * Every handled action returns true so that onAppReady skips the first guide; view intents
	 * return handleViewIntent's answer, and any other action returns false.
	 */
	private boolean handleAfterReadyIntent(Intent intent) {
		DebugLog.logDebugFormatted("MainFragment", "afterAppReadyHandleIntent: %s", intent);
		boolean guideOverlay = false;
		String action = intent.getAction();
		Uri data = intent.getData();
		externalLinkTracker.trackExternalLink(intent);
		if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
			showGuide();
			guideOverlay = true;
		} else if (Intent.ACTION_MAIN.equalsIgnoreCase(action) && Utils.areEqual(intent.getStringExtra("origin"), "firebase-notification")) {
			notificationIntentHandler.handleIntent(intent);
			guideOverlay = true;
		} else if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
			alarmController.handleAlarmIntent(intent);
			guideOverlay = true;
		} else if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
			requestWallpaperPermission();
			guideOverlay = true;
		} else if (Intent.ACTION_VIEW.equals(action) && data != null) {
			guideOverlay = handleViewIntent(intent);
		}
		return guideOverlay;
	}

	/**
	 * Images by MIME type or URI go to the photo editor. A content URI is first checked with
	 * ContentInfoLoader, and a toast is shown if it is unreadable or neither a landscape nor an
	 * image. Landscape server URLs are previewed on the controller thread; any other URI is
	 * imported through a landscape import task. Every path returns true.
	 */
	private boolean handleViewIntent(Intent intent) {
		String type = intent.getType();
		Uri uri = intent.getData();
		FragmentActivity activity = getActivity();

		DebugLog.logDebugFormatted("MainFragment", "handleViewIntent: %s", uri);

		if (FileUtils.isImageType(type) || FileUtils.isImageUri(uri)) {
			importLandscapeFromFile(uri);
		} else {
			ContentInfoLoader.ContentInfo info = null;
			if (uri.getScheme() != null && uri.getScheme().startsWith("content")) {
				info = ContentInfoLoader.loadInfoSafe(activity, uri);
				if (info == null) {
					Toast.makeText(activity, Strings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
					return true;
				}

				if (!info.landscape && !info.image) {
					Toast.makeText(activity, Strings.get("Landscape load error"), Toast.LENGTH_SHORT).show();
					return true;
				}
			}

			if (info != null && info.image && info.image) {
				importLandscapeFromFile(uri);
			} else {
				final String uriString = uri.toString();
				if (LandscapeServer.isLandscapeUrl(uriString)) {
					mainController.getThreadController().queueEvent(() -> {
						previewLandscape(uriString);
					});
				} else {
					importLandscapeFromUri(uri);
				}
			}
		}

		return true;
	}

	/**
	 * Runs on the controller thread and may arrive after destruction, hence the isDisabled check.
	 * The stage comes from the controller's view, and the preview task replaces any running select
	 * task.
	 */
	private void previewLandscape(String uriString) {
		if (isDisabled()) {
			return;
		}
		YoStage stage = mainController.getView().hud.stage;
		if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
			landscapeSelectTask.cancel();
		}
		landscapeSelectTask = new YoStageLandscapeSelectTask(stage, uriString);
		landscapeSelectTask.preview = true;
		mainController.getScreenController().getTaskController().add(landscapeSelectTask, true);
	}

	/**
	 * When the storage permission check is on and the landscape storage is unavailable, the
	 * storage permission wizard runs first and onStorageWizardResult continues the import;
	 * otherwise the import task is queued now.
	 */
	private void importLandscapeFromUri(final Uri contentUri) {
		LandscapeStorage storage = YoHost.getInstance().getModel().getLandscapeStorage();

		if (DebugLog.checkStoragePermission && !storage.isAvailable()) {
			StoragePermissionWizard wizard = new StoragePermissionWizard(this, this.activityResultManager);
			wizard.resultSignal.addOnce(result -> onStorageWizardResult(contentUri, result));
			wizard.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
			return;
		}

		runTaskOnGlThread(createProxyImportTask(contentUri), true);
	}

	/**
	 * Any result other than OK drops the import. If landscapes must first move to permitted
	 * storage, a progress text is shown during the move and the import starts when it finishes.
	 */
	private void onStorageWizardResult(Uri contentUri, StoragePermissionWizard.Result result) {
		if (result != StoragePermissionWizard.Result.OK) {
			return;
		}

		if (MoveLandscapesToPermittedStorageTask.isMoveNeeded(getActivity())) {
			showProgressText();
			MoveLandscapesToPermittedStorageTask migrationTask = new MoveLandscapesToPermittedStorageTask();
			migrationTask.onFinishSignal.addOnce(e -> onMigrationFinished(contentUri, e));
			migrationTask.start();
			return;
		}

		runTaskOnGlThread(createProxyImportTask(contentUri), true);
	}

	/**
	 * The progress text is hidden even if the fragment was destroyed during the move; only the
	 * import is skipped then.
	 */
	private void onMigrationFinished(Uri contentUri, Event e) {
		hideProgressText();
		if (isDestroyed) {
			return;
		}

		runTaskOnGlThread(createProxyImportTask(contentUri), true);
	}

	/**
	 * Only file URIs that cannot be read ask for storage permission (request code 3); the editor
	 * then opens only if the first result is granted. Other schemes open the editor at once.
	 */
	private void importLandscapeFromFile(final Uri uri) {
		if (uri.getScheme() != null && uri.getScheme().startsWith("file") && !UriUtil.canRead(getActivity(), uri)) {
			requestStoragePermission(new PermissionResultCallback() {
				@Override
				public void onResult(int[] results) {
					if (results[0] != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					openPhotoEditor(uri);
				}
			});
			return;
		}

		openPhotoEditor(uri);
	}

	/**
	 * Runs on the controller thread. It sets isAppReadyListening before adding the two listeners,
	 * which tells onDestroyView to remove them, and asks the screen controller to call
	 * onAppPostReady when the stage is ready.
	 */
	private void onAppPostReadyHelper() {
		if (isDestroyed) {
			return;
		}
		this.isAppReadyListening = true;
		this.mainController.getModel().getLocation().onChange.add(this.listenerLocation);
		this.mainController.getView().hud.getMenu().getAlarmComponent().pressListeners.add(this.listenerStage);
		this.mainController.getScreenController().onStageReady = () -> onAppPostReady();
	}

	/**
	 * With the openPanelOnStart debug flag set, a panel that is not already open is reset when the
	 * stage becomes ready.
	 */
	private void onAppPostReady() {
		DraggablePanel panel = this.mainController.getView().hud.getMainView();
		if (DebugLog.openPanelOnStart && !panel.isOpen()) {
			panel.reset();
		}
	}

	/**
	 * Reopens the location search that was shown when state was saved; the flag is cleared so
	 * later starts do not reopen it.
	 */
	private void onStartSequence() {
		this.appIndexController.start();
		if (this.hasSearchOpened) {
			this.locationOrganizer.openSearch(false);
			this.hasSearchOpened = false;
		}
	}

	private void onStopSequence() {
		this.appIndexController.stop();
	}

	/**
	 * Subscriptions being enabled with no data sync is treated as a broken state and throws.
	 * Pending moment input from onNewIntent is applied on each resume once ready.
	 */
	private void onResumeSequence() {
		if (HostModel.isSubscriptionEnabled()) {
			if (YoHost.getInstance().getDataSync() == null) {
				throw new IllegalStateException("BillingController is null");
			}
			this.subscriptionController.onResume();
		}
		if (pendingInput != null) {
			processPendingInput();
		}
		// The landscape of the day is seen while the main screen shows it: the next one is fetched.
		RandomLandscapeSettings randomLandscapeSettings = YoHost.getInstance().getRandomLandscapeSettings();
		if ("#random".equals(randomLandscapeSettings.findLandscapeIdForLocation(YoHost.getInstance().getModel().getLocationManager().getSelectedId()))) {
			randomLandscapeSettings.getRandom().seeCurrent();
		}
	}

	/**
	 * The fields are copied into finals and pendingInput cleared before queueing, so a later
	 * resume does not apply the same input twice.
	 */
	private void processPendingInput() {
		if (pendingInput == null) {
			throw new RuntimeException("myAppReadyInput is null");
		}
		final long date = pendingInput.date;
		final long time = pendingInput.time;
		final String locationId = pendingInput.locationId;
		pendingInput = null;
		mainController.getThreadController().queueEvent(() -> {
			applyMomentInput(date, time, locationId);
		});
	}

	/**
	 * Runs on the controller thread. A location id is selected at once, and the back stack root is
	 * updated later on the task runner. The date wins over the time, and both being 0 returns to
	 * live: date 0 with time 5 calls setLocalTime(5).
	 */
	private void applyMomentInput(long date, long time, String locationId) {
		if (this.isDestroyed) {
			return;
		}
		if (locationId != null) {
			SystemContext.getInstance().taskRunner.post(() -> onSelectLocationLater(locationId));
			mainController.selectLocation(locationId, true);
		}
		Moment moment = mainController.getModel().getMomentModel().moment;
		// The local time is the place's: it is set once the place is shown.
		mainController.getModel().getLocation().getThreadController().postNextFrame(() -> {
			if (date != 0) {
				moment.setLocalDay(date);
			} else if (time != 0) {
				moment.setLocalTime(time);
			} else {
				moment.goLive();
			}
			moment.validate();
			return Unit.INSTANCE;
		});
	}

	/**
	 * Returns null to satisfy the posted function type. The back stack root changes only if the
	 * requested id differs from the main resolved id.
	 */
	private Unit onSelectLocationLater(String locationId) {
		if (this.isDestroyed) {
			return null;
		}
		if (Utils.areEqual(mainController.getModel().getLocation().getMainResolvedId(), locationId)) {
			return null;
		}
		backStackController.changeRootLocation(locationId);
		return null;
	}

	/**
	 * Called only when nothing opened from this fragment is in front; the controller pauses and
	 * then writes its state.
	 */
	private void onApplicationPause() {
		if (DEBUG) {
			DebugLog.logDebug("onApplicationPause()");
		}
		mainController.onApplicationPause();
		mainController.flushState();
	}

	private void applyDisplayOptions() {
		updateSoundVolume();
		updateSystemUi();
	}

	/**
	 * Raises the open count, then starts the photo editor with request code 22 for the given URI
	 * and the current landscape params; onPhotoEditorResult pops the count.
	 */
	private void openPhotoEditor(Uri uri) {
		pushOpenPending();
		Bundle paramsBundle = new LandscapeParams().toBundle();
		Intent intent = new Intent(getActivity(), SkyEraserActivity.class);
		intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
		intent.setData(uri);
		if (paramsBundle != null) {
			intent.putExtra("extra_params", paramsBundle);
		}
		intent.putExtra("param_remove_source", false);
		activityResultManager.startActivityForResult(22, this, intent);
	}

	/**
	 * The count is popped only for a foreground result, but the editor result is handled in either
	 * case.
	 */
	private void onPhotoEditorResult(ActivityResultController.ActivityResultEvent e) {
		if ((Boolean) e.args[0]) {
			popOpenPending();
		}
		onSkyEraserResult(e.resultCode, e.data);
	}

	public void onLandscapeChanged() {
		shareController.share();
	}

	private void onSettingsChangedEvent(Event event) {
		applyDisplayOptions();
	}

	/**
	 * The import task is not built here: the supplier passed to ProxyTask, together with the
	 * controller's thread controller, creates it through createImportTask.
	 */
	private Task2 createProxyImportTask(Uri uri) {
		return new ProxyTask(mainController.getThreadController(), () -> createImportTask(uri));
	}

	private Task2 createImportTask(Uri uri) {
		final LandscapeImportTask task = new LandscapeImportTask(uri);
		task.onFinishSignal.add(e -> {
			onImportFinished(task, e);
		});
		return task;
	}

	/**
	 * An import error is logged and ends the flow, as does cancellation or a disabled fragment. A
	 * successful import previews the imported file's path on the stage, replacing any running
	 * select task.
	 */
	private void onImportFinished(LandscapeImportTask task, Event e) {
		if (task.getError() != null) {
			DebugLog.logSevere("landscape import error");
			return;
		}

		if (task.isCancelled()) {
			return;
		}

		if (isDisabled()) {
			return;
		}

		Uri uri = task.getImportedUri();
		YoStage stage = mainController.getView().hud.stage;
		if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
			landscapeSelectTask.cancel();
		}
		landscapeSelectTask = new YoStageLandscapeSelectTask(stage, uri.getPath());
		landscapeSelectTask.preview = true;
		mainController.getScreenController().getTaskController().add(landscapeSelectTask, true);
	}

	/**
	 * Adding to the task controller is queued on the controller's thread; the delay flag is passed
	 * through unchanged.
	 */
	private void runTaskOnGlThread(Task2 task, final boolean delay) {
		this.mainController.getThreadController().queueEvent(() -> {
			addTask(task, delay);
		});
	}

	private void addTask(Task2 task, boolean delay) {
		this.mainController.getScreenController().getTaskController().add(task, delay);
	}

	private void showProgressText() {
		progressView.setVisibility(View.VISIBLE);
		progressView.setText(Strings.get("Please wait..."));
	}

	private void hideProgressText() {
		progressView.setVisibility(View.GONE);
	}

	/**
	 * The thread controller is checked first, and a missing one skips the result with a log.
	 * Results the result manager claims stop here; an unclaimed request code 18 goes to the app
	 * update controller.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean after) {
		if (DEBUG) {
			DebugLog.logDebug(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
		}

		if (this.mainController.getThreadController() == null) {
			DebugLog.logSevere("glThreadController is null, skipped");
			return;
		}
		if (this.activityResultManager != null && this.activityResultManager.onActivityResult(requestCode, resultCode, data, after)) {
			return;
		}
		if (requestCode == 18) {
			appUpdateController.onActivityResult(resultCode);
		}
	}

	/**
	 * All permission requests from here use request code 2, the same code the location permission
	 * wizard is given; storage permission uses 3.
	 */
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		permissionHelper.requestPermissions(2, permissions, callback);
	}

	/**
	 * The code is the settings screen's result code. While the fragment is not resumed it waits in
	 * pendingOpenCode for onPostResume; the data intent is not used.
	 */
	private void openActivity(int code, Intent data) {
		if (!isResumed) {
			pendingOpenCode = code;
			return;
		}
		dispatchOpenActivity(code);
	}

	/**
	 * Maps an action code to an action. 9 starts the update check, or opens the store page before
	 * Lollipop. 10 logs and marks the rate click, then opens the store unless the
	 * "five_star_trick" remote flag shows the dialog instead. 1, 5, 8, 7 and 6 open billing,
	 * feedback, the widget picker, wallpaper and screensaver settings. Any other code, for example
	 * 0, requests an interstitial.
	 */
	private void dispatchOpenActivity(int code) {
		if (code == 9) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				appUpdateController.checkUpdate(0, availabilityResult -> onUpdateInfo(availabilityResult));
			} else {
				appUpdateController.openStorePage();
			}
			return;
		}

		if (code == 10) {
			Bundle bundle = new Bundle();
			bundle.putString("name", "settings");
			SystemContext.getInstance().firebaseAnalytics.logEvent(AnalyticsEvents.EVENT_RATE, bundle);
			GeneralOptions.markRateClicked();
			if (!YoHost.getInstance().getRemoteConfigController().getConfigBoolean("five_star_trick")) {
				openStoreLink();
				return;
			}

			getFiveStarDialog().showDialog();
		} else if (code == 1) {
			openActivityFor(0);
		} else if (code == 5) {
			feedbackMailer.sendReport();
		} else if (code == 8) {
			// The widget picker is created on first use and reused; onDestroyView releases it.
			if (widgetPicker == null) widgetPicker = new WidgetPicker(getActivity());
			widgetPicker.show2();
		} else if (code == 7) {
			openWallpaperSettings();
		} else if (code == 6) {
			Intent i = new Intent("android.settings.DREAM_SETTINGS");
			if (PackageUtils.canResolve(getActivity(), i)) {
				openDreamSettings();
			}
		} else {
			showInterstitial();
		}
	}

	/**
	 * Opens the store link whatever the update check reports.
	 */
	private void onUpdateInfo(LibException error) {
		openStoreLink();
	}

	public void openActivityFor(int action) {
		startBillingFlow(action);
	}

	/**
	 * Uses reflection on android.net.http.HttpResponseCache and flushes the installed cache only
	 * if getInstalled returns one. Any exception, including a missing class or method, is
	 * swallowed.
	 */
	private void sendHttpCacheFlush() {
		try {
			Object responseCache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled")
					.invoke(null);
			if (responseCache != null) {
				Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(responseCache);
			}
		} catch (Exception httpResponseCacheNotAvailable) {
		}
	}

	/**
	 * Shows the exception message in a dialog whose OK button finishes the activity.
	 */
	private void showStartupError(Exception e) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(e.getMessage() + "\n" + "Probably your Android software was modified");
		builder.setTitle("YoWindow cannot be launched");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeAppOnError(dialog, which);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void closeAppOnError(DialogInterface dialog, int which) {
		getActivity().finish();
	}

	/**
	 * If no activity handles the screensaver settings intent, the thrown ActivityNotFoundException
	 * becomes an error toast.
	 */
	private void openDreamSettings() {
		try {
			Intent i = new Intent("android.settings.DREAM_SETTINGS");
			PackageUtils.canResolve(getActivity(), i);
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(getActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The count rises even before ready, but the controller is told only after ready; onAppReady
	 * hands the earlier count over in one step. Each push needs a matching popOpenPending.
	 */
	public void pushOpenPending() {
		startCount++;
		if (!isAppReady) {
			return;
		}
		mainController.onActivityOpen();
	}

	/**
	 * Throws when the controller has no thread controller. Otherwise the count drops and the
	 * controller is told every time: a push before ready (count 1), then ready, then this pop
	 * leaves 0.
	 */
	public void popOpenPending() {
		if (this.mainController.getThreadController() == null) {
			throw new RuntimeException("glThreadController is null");
		}
		startCount--;
		mainController.onActivityClose();
	}

	/**
	 * Must be called on the task runner thread, which checkThread enforces; it returns the cached
	 * info, not a fresh lookup.
	 */
	public LocationInfo getMainInfo2() {
		SystemContext.getInstance().taskRunner.checkThread();
		return this.mainLocationInfo;
	}

	/**
	 * Starts settings with request code 19, which the result manager routes to onSettingsResult.
	 */
	public void openOptionsActivity() {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.openOptionsActivity()");
		}
		pushOpenPending();
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		this.activityResultManager.startActivityForResult(19, this, intent);
	}

	/**
	 * The settings screen's result code picks the follow-up action through openActivity, and the
	 * count is popped only for a foreground result.
	 */
	private void onSettingsResult(ActivityResultController.ActivityResultEvent e) {
		boolean foreground = (Boolean) e.args[0];
		openActivity(e.resultCode, e.data);
		if (foreground) {
			popOpenPending();
		}
	}

	/**
	 * Coordinates come from the device geo location when the main location is geo, and otherwise
	 * from the cached mainLocationInfo; the lat and long extras are added only when both are
	 * numbers. The radar result only pops the open count.
	 */
	public void openRadarActivity() {
		pushOpenPending();

		Location location = mainController.getModel().getLocation();
		LocationManager locationManager = location.getLocationManager();
		double latitude = Double.NaN;
		double longitude = Double.NaN;
		if (location.isMainGeoLocation()) {
			GeoLocationInfo spot = locationManager.getGeoLocationInfo();
			latitude = spot.getLatitude();
			longitude = spot.getLongitude();
		}

		if (Double.isNaN(latitude)) {
			if (mainLocationInfo != null) {
				EarthPosition position = mainLocationInfo.getEarthPosition();
				latitude = position.getLatitude();
				longitude = position.getLongitude();
			}
		}

		Intent i = new Intent(getActivity(), RadarActivity.class);
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			i.putExtra("extra_lat", latitude);
			i.putExtra("extra_long", longitude);
		}
		LocationInfo info = this.mainController.getModel().getLocation().getMainInfo();
		RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();

		// The country picks the tile region. Only the United States region reads its enabled flag
		// from remote config, so a US location sends "extra_api" 1 or 0 depending on that flag,
		// while every other location sends 1.
		Region region = Region.OTHER;
		String countryId = info.getCountryId();
		boolean enabled = true;
		if (info.isUsa()) {
			region = Region.UNITED_STATES;
			enabled = remoteConfig.getConfigBoolean("foreca_radar_us_enabled");
		} else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
			region = Region.EU;
		} else if ("1861060".equals(countryId)) {
			region = Region.JAPAN;
		} else if ("2077456".equals(countryId)) {
			region = Region.AUSTRALIA;
		}

		i.putExtra("extra_loc_cat", region.getId());
		String baseUrl = remoteConfig.getConfigString("foreca_radar_base_url");
		// Both ids come from remote config and go through encodeUrl; a value that is not valid
		// Base64 becomes a null extra.
		String networkId = encodeUrl(remoteConfig.getConfigString("network_id_new"));
		String contentProviderId = encodeUrl(remoteConfig.getConfigString("content_provider_id_new"));
		i.putExtra("extra_api", enabled ? 1 : 0);
		i.putExtra("extra_base_url", baseUrl);
		i.putExtra("extra_network_id", networkId);
		i.putExtra("extra_content_provider_id", contentProviderId);
		i.putExtra("extra_resolved_location_id", location.getMainResolvedId());
		i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		activityResultManager.onResult.addOnce(this::onRadarResult);
		activityResultManager.startActivityWithCallback(this, i);
	}

	private void onRadarResult(ActivityResultController.ActivityResultEvent event) {
		if ((Boolean) event.args[0]) {
			popOpenPending();
		}
	}

	public void openWallpaperSettings() {
		openLiveWallpaper();
	}

	/**
	 * Tries three intents in turn, each when the previous throws ActivityNotFoundException: the
	 * live wallpaper change screen for this package's wallpaper component, the live wallpaper
	 * chooser, and a vendor-specific action. An error dialog is shown if all three fail. The
	 * callbacks for the first two do nothing.
	 */
	public void openLiveWallpaper() {
		final FragmentActivity activity = getActivity();
		try {
			ComponentName component = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
			Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
			this.activityResultManager.onResult.addOnce(e -> onWallpaperChanged(e));
			this.activityResultManager.startActivityWithCallback(this, intent);
		} catch (ActivityNotFoundException e) {
			try {
				Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				this.activityResultManager.onResult.addOnce(event -> onWallpaperChooserResult(event));
				this.activityResultManager.startActivityWithCallback(this, intent);
			} catch (ActivityNotFoundException e2) {
				try {
					Intent intent = new Intent();
					intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
					startActivity(intent);
				} catch (ActivityNotFoundException e3) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage("Live wallpaper error");
					builder.setTitle(":(");
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	/**
	 * Decodes the Base64 text, passes the bytes through xorBytes and builds a String from them
	 * with the platform default charset. An IllegalArgumentException from invalid Base64 returns
	 * null.
	 */
	private String encodeUrl(String a) {
		try {
			byte[] ab = android.util.Base64.decode(a, android.util.Base64.DEFAULT);
			xorBytes(ab);
			return new String(ab);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// the XOR-ed copy is built into a local buffer only, the input bytes stay unchanged
	private void xorBytes(byte[] bytes) {
		// The key is indexed with i % 26, 26 being its length, so byte 26 pairs with key character
		// 0 again.
		StringBuffer buffer = new StringBuffer();
		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			buffer.append((byte) (bytes[i] ^ "Add your photo to YoWindow".charAt(i % 26)));
		}
	}

	/**
	 * Returns null when the location server URL is not known, so callers must check the result.
	 * Otherwise the intent carries the query, the server URL, the current language and the recents
	 * flag.
	 */
	public static Intent buildLocationSearchIntent(final Context context, final String query, final boolean showRecents) {
		Intent intent = new Intent(context, LocationSearchActivity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, query);
		String locationServerUrl = YoServer.geti().locationServerUrl;
		if (locationServerUrl == null) {
			DebugLog.failWithMessage("locationServerUrl is null, skipped");
			return null;
		}
		intent.putExtra("extraServerUrl", locationServerUrl);
		intent.putExtra("extraLanguage", Strings.getLanguage(Strings.getLocale()));
		intent.putExtra("extra_show_recents", showRecents);

		return intent;
	}

	/**
	 * A null intent only reapplies the system UI. A found initial home search gets the default
	 * landscape id. Any location id is then fixed as home and selected through "#home", and geo
	 * location is turned off before apply().
	 */
	public void handleLocationIntent(Intent intent) {
		String locationId = null;
		boolean isInitialHomeSearch = false;
		if (intent != null) {
			locationId = intent.getStringExtra("extraLocationId");
			isInitialHomeSearch = intent.getBooleanExtra("initialHomeSearch", false);
		}

		if (isInitialHomeSearch) {
			Bundle bundle = new Bundle();
			// Logs "true" or "false" depending on whether the search returned a location id.
			bundle.putString("found", Boolean.toString(locationId != null));
			SystemContext.getInstance().firebaseAnalytics.logEvent("initial_home_search", bundle);
			if (locationId != null) {
				LocationInfo info = LocationInfoCollection.geti().get(locationId);
				info.setLandscapeId("com.yowindow.village");
			}
		}

		if (locationId != null) {
			LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
			locationManager.selectLocation("#home", true);
			locationManager.setFixedHomeId(locationId);
			locationManager.setGeoLocationEnabled(false);
			locationManager.apply();
		}

		updateSystemUi();
	}

	/**
	 * The given args are added after the selected landscape id, so an args entry with the same key
	 * replaces it. The count is raised in both modes, and the callback is kept for
	 * onLandscapeOrganizerFinish.
	 */
	public void openLandscapeOrganizer(Bundle args, IntentHandler callback) {
		Intent intent = new Intent();
		Bundle params = new Bundle();
		landscapeOrganizerCallback = callback;

		SystemContext.getInstance().firebaseAnalytics.logEvent("open_landscape_organizer", new Bundle());

		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		String landscapeId = YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(locationManager.getSelectedId());
		params.putString("selectedLandscapeId", landscapeId);

		if (args != null) {
			params.putAll(args);
		}

		if (isFirstLaunch) {
			pushOpenPending();
			showLandscapeOrganizer(params);
		} else {
			intent.putExtras(params);
			intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
			pushOpenPending();
			this.activityResultManager.onResult.addOnce(this::onLandscapeOrganizerEvent);
			activityResultManager.startActivityWithCallback(this, intent);
		}
	}

	/**
	 * The result is handled before the open count is popped, and the pop happens only for a
	 * foreground result.
	 */
	private void onLandscapeOrganizerEvent(ActivityResultController.ActivityResultEvent e) {
		onLandscapeOrganizerFinish(e.resultCode, e.data);
		boolean foreground = (Boolean) e.args[0];
		if (foreground) {
			popOpenPending();
		}
	}

	/**
	 * A fragment that does not need reloading is shown again with restored state. A missing
	 * fragment, or one removed because it needs reloading, is replaced by a new one that is
	 * observed once it raises onCreated.
	 */
	private void showLandscapeOrganizer(Bundle params) {
		FirebaseAnalytics firebaseAnalytics = SystemContext.getInstance().firebaseAnalytics;
		FragmentActivity activity = getActivity();
		firebaseAnalytics.setCurrentScreen(activity, "Landscape Organizer", null);
		FragmentManager childFragmentManager = getChildFragmentManager();
		Fragment fragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container);
		boolean stateChanged = false;
		boolean needsReload = false;
		if (fragment != null) {
			LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
			LandscapeOrganizerParams thisParams = LandscapeOrganizerParams.fromArgs(params);
			needsReload = viewModel.needsReload(thisParams);
			// A true result from needsReload() makes the existing fragment be removed and
			// recreated with the new arguments.
			if (needsReload) {
				removeLandscapeOrganizer();
				// recreate fragment to set parameters properly
				stateChanged = true;
			}
		}

		if (stateChanged || fragment == null) {
			LandscapeOrganizerFragment newFragment = new LandscapeOrganizerFragment();
			newFragment.setArguments(params);
			newFragment.onCreated.add(createdFragment -> {
				onOrganizerFragmentReady(createdFragment);
			});

			childFragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.landscape_organizer_container, newFragment).commit();
		} else {
			observeFragment(fragment);

			restoreOrganizerState(params);
		}
	}

	private void onOrganizerFragmentReady(Fragment fragment) {
		observeFragment(fragment);
	}

	/**
	 * Hides the organizer, and removes it when a landscape was modified or removed or a photo was
	 * imported, so the next opening builds a fresh one. Before ready, the result waits in
	 * pendingLandscapeResult. After ready, it pops the count and runs the same finish path as the
	 * activity version, through an intent.
	 */
	private void onLandscapeResult(LandscapeOrganizerResult result) {
		hideLandscapeOrganizer();
		if (result.landscapeModified || result.landscapeRemoved || result.photoImported) {
			removeLandscapeOrganizer();
		}
		if (!isAppReady()) {
			pendingLandscapeResult = result;
			return;
		}
		if (isAppReady) {
			popOpenPending();
		}
		Intent intent = new Intent();
		result.writeTo(intent);
		onLandscapeOrganizerFinish(result.resultCode, intent);
		pendingLandscapeResult = null;
	}

	/**
	 * Assumes the organizer fragment exists, as it does in the only caller; the view model gets
	 * the new params before the fragment is shown.
	 */
	private void restoreOrganizerState(Bundle params) {
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container);
		LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
		viewModel.restoreState(params);
		viewModel.onShowFragment();

		fragmentManager.beginTransaction().show(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	/**
	 * Acts only on a visible fragment. commitAllowingStateLoss lets hiding happen after the state
	 * is saved, where commit() would throw. The result observers are removed, so a hidden
	 * organizer delivers nothing until observeFragment runs again.
	 */
	private void hideLandscapeOrganizer() {
		SystemContext.getInstance().firebaseAnalytics.setCurrentScreen(getActivity(), null, null);
		FragmentManager fragmentManager = getChildFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.landscape_organizer_container);
		if (fragment != null && fragment.isVisible()) {
			fragmentManager.beginTransaction().hide(fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commitAllowingStateLoss();
			LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
			viewModel.onHideFragment();
			viewModel.getResult().removeObservers(this);
		}
	}

	private void onLandscapeResultReceived(LandscapeOrganizerResult result) {
		onLandscapeResult(result);
	}

	/**
	 * The stored callback runs first, even for a null intent. A null intent then stops, and result
	 * code 11 opens billing with 1. A missing landscape id falls back to the one set for the main
	 * location. For a geo main location with the select-to-geo flag, the city gets "#global" and
	 * the geo spot gets the landscape.
	 */
	public void onLandscapeOrganizerFinish(int resultCode, Intent intent) {
		if (landscapeOrganizerCallback != null) {
			landscapeOrganizerCallback.handleIntent(intent);
			landscapeOrganizerCallback = null;
		}

		if (intent == null) {
			return;
		}

		if (resultCode == 11) {
			openActivityFor(1);
			return;
		}

		String landscapeId = intent.getStringExtra("selectedLandscapeId");
		boolean landscapeModified = intent.getBooleanExtra("extra_landscape_modified", false);
		DebugLog.logDebugFormatted("MainFragment", "onLandscapeOrganizerFinish: selectedLandscapeId=%s", landscapeId);
		boolean freeLandscape = intent.getBooleanExtra("extra_landscape_unlocked", false);
		String freeLandscapeName = intent.getStringExtra("extra_landscape_name");

		Location location = getMainController().getModel().getLocation();
		LocationManager locationManager = location.getLocationManager();
		boolean selectGeoLocation = false;
		if (location.isMainGeoLocation()) {
			selectGeoLocation = intent.getBooleanExtra("extra_select_to_geo_location", false);
		}

		if (landscapeId == null) {
			landscapeId = YoHost.getInstance().getRandomLandscapeSettings().findLandscapeIdForLocation(location.getMainId());
		}

		String actualLocationId = locationManager.resolveCityId(location.getMainId());
		LocationInfo info = LocationInfoCollection.geti().get(actualLocationId);

		if (selectGeoLocation) {
			GeoLocationInfo geoSpot = locationManager.getGeoLocationInfo();
			info.setLandscapeId("#global");
			geoSpot.setLandscape(landscapeId);
		} else {
			info.setLandscapeId(landscapeId);
		}
		info.apply();
		locationManager.invalidate();
		locationManager.apply();

		if (landscapeId != null) {
			RandomLandscapeSettings randomLandscapeSettings = YoHost.getInstance().getRandomLandscapeSettings();
			// "#random" takes the current random landscape through seeCurrent(); any other id goes
			// through resolveRandomPlaceholder before it is queued for the stage.
			final String id = "#random".equals(landscapeId) ? randomLandscapeSettings.getRandom().seeCurrent() : randomLandscapeSettings.resolveRandomPlaceholder(landscapeId);
			GeneralOptions.markLandscapeSelected();
			final boolean nativeLandscape = NativeLandscapes.isNativeId(id);
			mainController.getThreadController().queueEvent(() -> {
				applyLandscape(id, landscapeModified, nativeLandscape);
			});
		}

		if (freeLandscape) {
			Toast.makeText(getActivity(), Strings.format("Landscape \"{0}\" unlocked.", freeLandscapeName), Toast.LENGTH_LONG).show();
		} else {
			showInterstitial();
		}
	}

	/**
	 * Runs on the controller thread. The same id is skipped unless it was modified. Selection is
	 * immediate on phone layouts or for non-native ids, so a native id on a non-phone layout is
	 * passed with selectNow false.
	 */
	private void applyLandscape(String id, boolean landscapeModified, boolean nativeLandscape) {
		if (this.isDestroyed) {
			return;
		}
		if (Utils.areEqual(this.mainController.getView().hud.stage.getLandscape().info.getId(), id) && !landscapeModified) {
			return;
		}
		boolean selectNow = DeviceConfig.phoneLayout || !nativeLandscape;
		this.mainController.selectLandscape(id, selectNow);
	}

	/**
	 * Observers are detached first, so removing the fragment does not deliver results or dispose
	 * ticks. commitNow removes it before this returns, which lets showLandscapeOrganizer add a new
	 * one right after.
	 */
	private void removeLandscapeOrganizer() {
		DebugLog.logDebugTagged("MainFragment", "removeLandscapeOrganizer");
		if (getLandscapeOrganizer() == null) {
			return;
		}
		detachLandscapeOrganizer();

		getChildFragmentManager().beginTransaction().remove(getLandscapeOrganizer()).commitNow();
	}

	/**
	 * Observers are bound to this fragment's lifecycle, so LiveData stops delivering to them when
	 * this fragment is destroyed.
	 */
	private void observeFragment(Fragment fragment) {
		LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
		viewModel.getResult().observe(this, landscapeLiveData);
		viewModel.getDisposeTick().observe(this, landscapeVisibleLiveData);
	}

	private void detachLandscapeOrganizer() {
		LandscapeOrganizerFragment fragment = getLandscapeOrganizer();
		if (fragment == null) {
			return;
		}
		LandscapeOrganizerViewModel viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
		viewModel.getResult().removeObservers(this);
		viewModel.getDisposeTick().removeObservers(this);
	}

	private LandscapeOrganizerFragment getLandscapeOrganizer() {
		return (LandscapeOrganizerFragment) getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
	}

	/**
	 * A true dispose tick from the organizer's view model removes its fragment; false is ignored.
	 */
	private void onLandscapeClosed(Boolean e) {
		if (!e) {
			return;
		}
		removeLandscapeOrganizer();
	}

	/**
	 * Only a RESULT_OK result with data counts: it marks a photo landscape as made and stores any
	 * returned params. An updated landscape makes the organizer stale, so it is removed, and the
	 * new data URI is previewed on the controller thread.
	 */
	private void onSkyEraserResult(int resultCode, Intent intent) {
		if (intent == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		GeneralOptions.markPhotoLandscapeMade();
		SystemContext.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");

		if (intent.hasExtra("extra_params")) {
			Bundle bundle = intent.getBundleExtra("extra_params");
			new LandscapeParams().readBundle(bundle);
		}

		final String uri = intent.getDataString();
		if (intent.getBooleanExtra("param_landscape_updated", false)) {
			removeLandscapeOrganizer();
			mainController.getThreadController().queueEvent(() -> {
				previewLandscapeFromData(uri);
			});
		}
	}

	/**
	 * Same preview steps as previewLandscape, using the data string the photo editor returned.
	 */
	private void previewLandscapeFromData(String uri) {
		if (isDisabled()) {
			return;
		}
		YoStage stage = mainController.getView().hud.stage;
		if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
			landscapeSelectTask.cancel();
		}
		landscapeSelectTask = new YoStageLandscapeSelectTask(stage, uri);
		landscapeSelectTask.preview = true;
		mainController.getScreenController().getTaskController().add(landscapeSelectTask, true);
	}

	/**
	 * The close listener removes itself before popping, so the count drops once for each showing,
	 * matching the push made just before show().
	 */
	public void showHelp() {
		helpController.onClose.add(new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				helpController.onClose.remove(this);
				popOpenPending();
			}
		});
		pushOpenPending();
		this.helpController.show();
	}

	/**
	 * The result pops the count only when it is a foreground one; its data is used to refresh
	 * locations.
	 */
	public void openWeatherSettings() {
		pushOpenPending();
		Intent i = new Intent(getActivity(), WeatherSettingsActivity.class);
		activityResultManager.onResult.addOnce(this::onWeatherSettingsResult);
		activityResultManager.startActivityWithCallback(this, i);
	}

	private void onWeatherSettingsResult(ActivityResultController.ActivityResultEvent event) {
		refreshLocationAfterSettings(event.data);
		if ((Boolean) event.args[0]) {
			popOpenPending();
		}
	}

	/**
	 * A null data intent, as after cancelling, changes nothing. Otherwise locations reload, the
	 * system UI is reapplied and an interstitial is requested.
	 */
	private void refreshLocationAfterSettings(Intent data) {
		if (data == null) {
			return;
		}
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		locationManager.invalidate();
		locationManager.apply();
		updateSystemUi();

		showInterstitial();
	}

	public OverflowMenu getOverflowMenu() {
		return overflowMenu;
	}

	public ShareController getShareController() {
		return shareController;
	}

	public FiveStarDialog getFiveStarDialog() {
		return fiveStarDialog;
	}

	public DebugActions getDebugActions() {
		return debugActions;
	}

	/**
	 * The volume is 0 while paused and the stored volume otherwise: 0.7 while paused becomes 0.0.
	 */
	public void updateSoundVolume() {
		float volume = SoundVolume.getVolume();
		float value = isPaused ? 0.0F : volume;
		mainController.getSoundManager().setVolume(value);
	}

	/**
	 * Uses request code 3, separate from the code 2 of the other permission requests.
	 */
	public void requestStoragePermission(PermissionResultCallback callback) {
		permissionHelper.requestPermissions(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
	}

	/**
	 * If no activity handles the store URL, a fixed store web URL is tried; an exception from that
	 * second start is not caught.
	 */
	public void openStoreLink() {
		String url = HostModel.getStoreUrl();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
			fallbackIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
			startActivity(fallbackIntent);
		}
	}

	private void onSplashTimerEvent(Event e) {
		updateSystemUi();
	}

	/**
	 * Must run on the task runner thread. The status bar keeps a non-fullscreen window when it is
	 * shown and the device is KitKat or newer or immersive mode is off; otherwise the window is
	 * set fullscreen.
	 */
	private void updateWindowFlags() {
		SystemContext.getInstance().taskRunner.checkThread();
		if (GeneralOptions.isShowStatusBar() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || !GeneralOptions.isImmersiveMode())) {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Must run on the task runner thread. Wallpaper mode sets a fixed visibility and stops. The
	 * debug fullscreen mode sets its visibility after setFullscreen, replacing what setFullscreen
	 * set.
	 */
	public void updateSystemUi() {
		SystemContext.getInstance().taskRunner.checkThread();
		if (DebugLog.isWallpaperMode) {
			contentLayout.setSystemUiVisibility(6);
			return;
		}
		setFullscreen(GeneralOptions.isImmersiveMode());
		if (DebugLog.isFullscreenMode) {
			contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	/**
	 * KitKat and newer use system UI visibility flags; older versions switch the window's
	 * fullscreen flags.
	 */
	private void setFullscreen(boolean fullscreen) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setImmersive(fullscreen);
		} else if (fullscreen) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
	}

	/**
	 * The base flags depend on whether the status bar is shown, and immersive mode adds more bits
	 * on top; with the status bar shown and immersive off, the visibility is 0.
	 */
	private void setImmersive(boolean immersive) {
		int flags;
		if (!GeneralOptions.isShowStatusBar()) {
			flags = 1028;
		} else {
			flags = 0;
		}
		int visibility = immersive ? flags | 0x404 | 0xa02 : flags;
		contentLayout.setSystemUiVisibility(visibility);
	}

	/**
	 * Does nothing while another guide is running; otherwise the new landscapes guide starts
	 * immediately.
	 */
	private void showGuide() {
		if (guideController.getCurrentGuide() != null) {
			return;
		}
		NewLandscapesGuide guide = new NewLandscapesGuide(guideController);
		guide.immediate = true;
		guideController.startGuide2(guide);
	}

	/**
	 * Alarm component presses are handled on the task runner, and nothing opens if the fragment is
	 * destroyed by then.
	 */
	private void onStageEvent(Event e) {
		SystemContext.getInstance().taskRunner.post(() -> openSearchIfReady());
	}

	private Unit openSearchIfReady() {
		if (isDestroyed) {
			return null;
		}
		openLocationSearch();
		return null;
	}

	/**
	 * Does nothing when the search is already shown. The search opens in home mode when no fixed
	 * home id is set. The one-shot listeners push on open and pop on close, keeping the open count
	 * balanced.
	 */
	public void openLocationSearch() {
		if (locationOrganizer.isShown()) {
			return;
		}
		boolean isHome = YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() == null;
		EventListener<Event> openedListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				locationOrganizer.onOpened.remove(this);
				onSearchOpened();
			}
		};
		EventListener<Event> closedListener = new EventListener<Event>() {
			@Override
			public void onEvent(Event e) {
				locationOrganizer.onClosed.remove(this);
				onSearchClosed();
			}
		};
		locationOrganizer.onOpened.add(openedListener);
		locationOrganizer.onClosed.add(closedListener);
		locationOrganizer.openSearch(isHome);
	}

	private void onSearchOpened() {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onSearchOpened()");
		}
		pushOpenPending();
	}

	/**
	 * Pops the count raised by onSearchOpened, then schedules afterSearchClosed 300 ms later on
	 * the handler.
	 */
	private void onSearchClosed() {
		if (DEBUG) {
			DebugLog.logDebug("MainFragment.onSearchClosed()");
		}
		popOpenPending();
		handler.postDelayed(() -> afterSearchClosed(), 300L);
	}

	private void afterSearchClosed() {
		if (getMainController() == null) {
		}
	}

	/**
	 * An empty id that is not home changes nothing, apart from an apply() when mustApply is set.
	 * Picking the fixed home while geo location is off selects "#home": id "X" with fixed home "X"
	 * becomes "#home". A non-home id must have its LocationInfo loaded, or this throws.
	 */
	public void onLocationSelectResult(String locationId, boolean isHome, boolean mustApply) {
		showInterstitial();
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		if (TextUtils.isEmpty(locationId) && !isHome) {
			if (mustApply) {
				locationManager.apply();
			}
			return;
		}
		String fixedHomeId = locationManager.getFixedHomeId();
		String selectedId;
		if (isHome) {
			selectedId = "#home";
		} else {
			selectedId = locationId;
		}
		if (selectedId.equals(fixedHomeId) && !locationManager.isGeoLocationEnabled()) {
			selectedId = "#home";
		}
		if (selectedId != null && !"#home".equals(selectedId) && LocationInfoCollection.geti().get(selectedId) == null) {
			throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
		}
		if (selectedId == null) {
			selectedId = locationManager.getSelectedId();
		}
		// In the fullscreen organizer, a chosen location gets the default landscape and becomes
		// the fixed home.
		if (locationOrganizer.isFullscreen() && locationId != null) {
			String cityId = locationManager.resolveCityId(selectedId);
			LocationInfo info = LocationInfoCollection.geti().get(cityId);
			info.setLandscapeId("com.yowindow.village");
			info.apply();
			locationManager.setFixedHomeId(locationId);
		}
		if (!TextUtils.isEmpty(selectedId)) {
			locationManager.selectLocation(selectedId, "#home".equals(selectedId));
		} else {
			String recentLocation = locationManager.getRecentLocation();
			if (recentLocation != null) {
				locationManager.selectLocation(recentLocation);
			} else {
				DebugLog.logSevere("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
			}
		}
		locationManager.apply();
		mainController.applyLocationChange(true);
	}

	/**
	 * Below Android Q the request is only logged as an exception and skipped.
	 */
	private void requestWallpaperPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Crashlytics.logException(new IllegalStateException("Wallpaper permission asked prior Android Q"));
			return;
		}
		startLocationPermissionWizard();
	}

	/**
	 * A pending wizard throws in debug builds; otherwise it is logged, disposed and replaced. The
	 * request time is stored before the wizard starts, and listenerWizard clears the field once it
	 * signals.
	 */
	private void startLocationPermissionWizard() {
		if (locationPermissionWizard != null) {
			IllegalStateException e = new IllegalStateException("myLocationPermissionWizard is pending");
			if (DebugFlags.isDebug) {
				throw e;
			}
			Crashlytics.logException(e);
			locationPermissionWizard.dispose();
		}
		long now = DateUtil.currentTime();
		GeneralOptions.wallpaperPermissionRequestTime.setLastShown(now);
		locationPermissionWizard = new LocationPermissionHelper(permissionHelper, 2);
		locationPermissionWizard.setAppName(Strings.get("YoWindow Wallpaper is not able to display your current location."));
		locationPermissionWizard.permissionSignal.addOnce(listenerWizard);
		locationPermissionWizard.requestLocationPermission();
	}

	/**
	 * Does nothing when the controller has no interstitial controller.
	 */
	private void showInterstitial() {
		InterstitialController controller = mainController.getInterstitialController();
		if (controller != null) {
			controller.requestShow();
		}
	}

	private static void onFileTasksStart(Event e) {
		DebugLog.logDebug("FilePurgeManager.runningFileTasks.start");
	}

	private static void onFileTasksFinish(Event e) {
		DebugLog.logDebug("FilePurgeManager.runningFileTasks.finish");
	}

	/**
	 * The host must be a MainActivity, or this cast throws.
	 */
	@Override
	public MainActivity getMainActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * True once the fragment is finished or destroyed; late GL-thread work then does nothing.
	 */
	private boolean isDisabled() {
		// Also true after onDestroyView nulls mainController.
		return isFinished || isDestroyed || mainController == null;
	}

	public RewardedVideoAppController getMainController() {
		return mainController;
	}

	public boolean isAppReady() {
		return isAppReady;
	}

	public LocationHolder getAppModel() {
		return getMainController().getModel();
	}

	public GuideController getGuideController() {
		return guideController;
	}

	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	public AppUpdateController getAppUpdateController() {
		return appUpdateController;
	}

	/**
	 * Despite the name, this returns the time stamped by listenerTouch on each surface touch.
	 */
	public long getLastResumeTime() {
		return lastResumeTime;
	}

	public ActivityResultController getActivityResultManager() {
		return activityResultManager;
	}

	private static void onWallpaperChooserResult(ActivityResultController.ActivityResultEvent e) {
	}

	private static void onWallpaperChanged(ActivityResultController.ActivityResultEvent e) {
	}

	private static void onSplashEvent(Event e) {
	}

	/**
	 * Names the result-event listener type, so lambdas for request-code listeners can be held in
	 * fields.
	 */
	public interface AppEventListener extends EventListener<ActivityResultController.ActivityResultEvent> {
	}

	/**
	 * Keeps the one activity result that arrived before ready until onAppReady replays it; the
	 * fields are set only in the constructor.
	 */
	public class ActivityResult {
		private int requestCode;
		private int resultCode;
		private Intent data;

		public ActivityResult(int requestCode_, int resultCode_, Intent data_) {
			requestCode = requestCode_;
			resultCode = resultCode_;
			data = data_;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public int getResultCode() {
			return resultCode;
		}

		public Intent getData() {
			return data;
		}
	}
}
