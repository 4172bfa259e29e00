package yo.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.RequestLoader;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.location.LocationMonitor;
import rs.lib.bitmap.BitmapLoadTask;
import rs.lib.bitmap.BitmapManager;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.util3.LogConfig;
import rs.lib.core.RsRunnable;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.loader.HttpLoader;
import rs.lib.loader.InternetAccessLock;
import rs.lib.units.WeatherPrefs;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeText;
import rs.lib.util.Utils;
import rs.lib.xml.XmlUtil;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.alarm.AlarmManager2;
import yo.alarm.lib.AlarmHostLoader;
import yo.alarm.lib.AlarmLauncher;
import yo.alarm.lib.AlarmLog;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.provider.AlarmProviderConfig;
import yo.app.AppCore;
import yo.app.R;
import yo.host.debug.DebugTools;
import yo.host.job.JobsController;
import yo.host.location.LocationMomentState;
import yo.host.location2.GeoLocationMonitor;
import yo.host.location2.LocationProviderFactory;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.service.OngoingNotificationService;
import yo.host.settings.BuildDefaults;
import yo.host.settings.HostLoadTask;
import yo.host.settings.HostModel;
import yo.host.settings.StartupTask;
import yo.host.options.DebugOptions;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationPrefs;
import yo.host.sync.DataSyncTask;
import yo.host.wear.WearWeatherSync;
import yo.lib.YoStore;
import yo.lib.android.BaseActivity;
import yo.lib.android.BaseFragment;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LocationServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.model.MomentWeather;
import yo.notification.LandscapeNotificationController;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.notification.rain.RainNotificationController;
import yo.notification.temperatureleap.TemperatureLeapNotifier;
import yo.skyeraser.log.SkyEraserLog;
import yo.wallpaper.WallpaperController;
import yo.widget.WidgetHost;

/**
 * Process-wide host. The constructor does the setup that must exist before anything loads, and
 * onLoad runs once, when the shared HostLoadTask finishes.
 */
public class YoHost {
	private static YoHost instance;
	private final YoWindowApplication myApplication;
	private Locale defaultLocale;
	private int orientation;
	private RandomLandscapeSettings randomLandscapeSettings;
	private RemoteConfigController remoteConfigController;

	private LandscapeDownloadScheduler landscapeDownloadScheduler;
	private ActivityStateMonitor activityCallbacks;
	private JobsController jobController;
	private Set<OrientationListener> orientationListeners = new HashSet();
	private DataSyncTask dataSync;

	private HostLoadTask loadTask;
	private boolean screenOn;
	private WearWeatherSync wearWeatherSync;
	public Signal busySignal = new Signal();
	public Signal screenOnSignal = new Signal();
	public Signal screenOffSignal = new Signal();
	public Signal notificationSignal = new Signal();
	private int busyCount = 0;
	public AppEventsLogger analyticsLogger;
	private WeatherResponseMonitor weatherResponseMonitor;
	private LandscapeHistoryTracker landscapeHistoryTracker;
	private PurgeScheduler cacheCleaner;
	private CompositeTask workWatcher;
	private Timer idleTimer;
	private boolean paused = false;
	public String statusText;
	private long lastIdleTime = 0;
	/**
	 * Goes through getInstance() on every call, so it throws IllegalStateException if used before
	 * create().
	 */
	public RequestLoader requestLoader = new RequestLoader() {
		@Override
		public void load(RsRunnable onLoad) {
			YoHost.getInstance().requestLoad(onLoad::run);
		}

		@Override
		public boolean isLoaded() {
			return YoHost.getInstance().isLoadFinished();
		}
	};

	private EventListener settingsListener = value -> onSettingsChanged(value);

	public Exception initError;
	public MomentWeather currentWeather;
	/**
	 * Screen state is cached in screenOn, and a signal is sent only when that cached value
	 * changes, so repeated broadcasts cause no duplicate signals.
	 */
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On SCREEN_ON the real state is read back from the device rather than assumed. If it
			// is actually off, the off signal is sent instead.
			if ("android.intent.action.SCREEN_ON".equals(action)) {
				boolean isScreenOn = ActivityLauncher.isScreenOn(getContext());
				if (screenOn != isScreenOn) {
					screenOn = isScreenOn;
					if (screenOn) {
						DebugLog.logDebug("Host.onScreenOn()");
						screenOnSignal.dispatchEmpty();
					} else {
						DebugLog.logDebug("Host.onScreenOff2()");
						screenOffSignal.dispatchEmpty();
					}
				}
			} else if ("android.intent.action.SCREEN_OFF".equals(action)) {
				if (screenOn) {
					screenOn = false;
					DebugLog.logDebug("Host.onScreenOff()");
					screenOffSignal.dispatchEmpty();
				}
			}
		}
	};

	public static long startTimeMs = 0L;
	private EventListener optionsListener = new EventListener() {
		public void onEvent(Object e) {
			DebugFlags.enabled = DebugOptions.isOn();
			YoHost.this.updateOngoingNotification();
			String newKey = DebugOptions.getAndroidLocationMonitor();
			if (!Utils.areEqual(currentLocationKey, newKey)) {
				currentLocationKey = newKey;
				((GeoLocationMonitor) YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor()).setAndroidMonitor(locationProviderFactory.create(myApplication, currentLocationKey));
			}
		}
	};
	private boolean notificationShown = false;
	/**
	 * Every weather cache save task is added to workWatcher, so postAfterWork waits until pending
	 * saves finish.
	 */
	private EventListener cacheListener = new EventListener() {
		public void onEvent(Object e) {
			addToWorkWatcher((Event) e);
		}

		public void addToWorkWatcher(Event e) {
			Task2 task = ((AsyncTask2) e).getTargetTask();
			YoHost.this.workWatcher.add(task);
		}
	};
	/**
	 * Options save tasks are watched the same way. When each one finishes, the idle timer is also
	 * restarted.
	 */
	private EventListener optionsSaveListener = new EventListener() {
		public void onEvent(Object e) {
			addToWorkWatcherWithFinish((Event) e);
		}

		public void addToWorkWatcherWithFinish(Event e) {
			Task2 task = ((AsyncTask2) e).getTargetTask();
			YoHost.this.workWatcher.add(task);
			task.onFinishSignal.addOnce(YoHost.this.idleListener);
		}
	};
	private EventListener idleListener = new EventListener() {
		public void onEvent(Object e) {
			startIdleTimer((Event) e);
		}

		// A single 20000 ms timer is reused. Calling cancel() before start() restarts the
		// countdown, so purge() runs 20 s after the last save finished, not after the first.
		public void startIdleTimer(Event e) {
			if (YoHost.this.idleTimer == null) {
				YoHost.this.idleTimer = new Timer(20000L, 1);
				YoHost.this.idleTimer.getEventDispatcher().add(tickEvent -> onIdleTick(tickEvent));
			}
			YoHost.this.idleTimer.cancel();
			YoHost.this.idleTimer.start();
		}

		private void onIdleTick(Event e) {
			YoHost.this.cacheCleaner.purge();
		}
	};
	private boolean traceStartup = false;
	private boolean traceLoad = false;
	private String currentLocationKey;
	private LocationProviderFactory locationProviderFactory;
	private AlarmManager2 alarmManager;
	private TemperatureLeapNotifier temperatureLeapNotifier;
	private RainNotificationController rainNotifier;
	private LocationMomentState locationMomentState;
	private WidgetHost widgetManager;
	private LandscapeNotificationController landscapeNotificationController;

	private EventListener noOpListener = value -> noOp((Event) value);


	/**
	 * instance is assigned first so getInstance() works for code called during construction. If
	 * the float check fails, the constructor returns early and every later field stays unset,
	 * leaving initError as the only signal.
	 */
	private YoHost(YoWindowApplication application) {
		instance = this;
		this.myApplication = application;
		HostModel.edition = HostModel.Edition.UNLIMITED;
		BuildDefaults.defaultFlag = true;
		BuildDefaults.defaultStore = HostModel.Store.PLAY_STORE;
		DebugFlags.deviceTestMode = false;
		BuildDefaults.defaultStore = HostModel.Store.BETA;
		YoHost.startTimeMs = System.currentTimeMillis();
		if (traceStartup) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
		}
		this.initError = checkFloatSanity();
		if (this.initError != null) {
			return;
		}
		Resources r = this.myApplication.getResources();
		if (r == null) {
			// Falls back to Configuration.ORIENTATION_PORTRAIT when resources or
			// configuration are missing. The null case is reported to Crashlytics rather than
			// thrown.
			this.orientation = Configuration.ORIENTATION_PORTRAIT;
			Crashlytics.logException(new IllegalStateException("myApplication.getResources() is null"));
		} else {
			Configuration c = r.getConfiguration();
			if (c == null) {
				this.orientation = Configuration.ORIENTATION_PORTRAIT;
				Crashlytics.logException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
			} else {
				this.orientation = c.orientation;
			}
		}
		this.defaultLocale = Locale.getDefault();
		DebugFlags.debugBuild = !BuildDefaults.defaultFlag;
		if (DebugFlags.debugBuild) {
			this.applyDebugFlags();
		}
		// Must run after defaultStore and defaultFlag are final for this build, because both flags
		// are derived from them here.
		DebugFlags.releaseCandidate = BuildDefaults.defaultStore == HostModel.Store.BETA || !BuildDefaults.defaultFlag;
		if (DebugFlags.releaseCandidate) {
			this.applyBuildFlags();
		}
		MainFragment.DEBUG = true;
		BaseActivity.debugLogging = true;
		BaseFragment.debugLogging = true;
		WallpaperController.debug = true;
		AlarmLog.enabled = true;
		SkyEraserLog.enabled = true;
		String androidId = Settings.Secure.getString(this.myApplication.getContentResolver(), "android_id");
		DebugLog.verboseMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || DebugFlags.deviceTestMode && "0123456789abcdef".equals(androidId);
		DebugLog.crashlyticsEnabled = true;
		GeoLocationMonitor.debug = true;
		LocationMonitor.debugEnabled = true;
		// Keeps a listener registered on the debug log dispatcher. The listener does nothing with
		// the events.
		DebugLog.getEventDispatcher().add(noOpListener);
		if (DebugFlags.releaseCandidate) {
			LogConfig.enabled = true;
		}
		CheckShowcaseVersionTask.ourShowcaseIntroductionVersionCode = 644;
		LandscapeShowcaseRepository.sIsEnabled = true;
		// SystemContext must be initialized before analytics is stored on it and before any later
		// code calls SystemContext.getInstance().
		SystemContext.initialize(this.myApplication);
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this.myApplication);
		SystemContext.getInstance().firebaseAnalytics = analytics;
		new StartupTask().load(() -> {});
		// Memory figures are in MB, integer-divided by 1048576. For example, a maxMemory of
		// 268435456 bytes logs as 256MB.
		DebugLog.logDebug("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + (Runtime.getRuntime().maxMemory() / 1048576) + "MB, memory consumed: " + (Runtime.getRuntime().totalMemory() / 1048576) + "MB");

		this.randomLandscapeSettings = new RandomLandscapeSettings();
		this.remoteConfigController = new RemoteConfigController();

		this.activityCallbacks = new ActivityStateMonitor();
		// Activity callbacks are registered on the application here, before any activity exists,
		// so no activity lifecycle event is missed.
		this.myApplication.registerActivityLifecycleCallbacks(activityCallbacks);

		this.landscapeDownloadScheduler = new LandscapeDownloadScheduler();
		landscapeDownloadScheduler.subscribe();

		// screenOn is initialized before the receiver is registered, so the first broadcast is
		// compared against the real starting state.
		this.screenOn = ActivityLauncher.isScreenOn(this.myApplication.getApplicationContext());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
		this.myApplication.getApplicationContext().registerReceiver(this.screenReceiver, intentFilter);

		// Alarm components that can start before the host has loaded go through this loader, so
		// they all share the one HostLoadTask.
		AlarmHostLoader hostLoader = new AlarmHostLoader() {
			@Override
			public void requestLoad(RsRunnable load) {
				YoHost.this.requestLoad(load);
			}
		};
		AlarmService.debug = DebugFlags.debugBuild;
		AlarmService.hostLoader = hostLoader;
		AlarmInitReceiver.hostLoader = hostLoader;
		AlarmStateManager.hostLoader = hostLoader;
		AlarmStateManager.debug = DebugFlags.debugBuild;
		AlarmStateManager.eventTracker = (eventName, action, label) -> logAnalyticsEvent(eventName, action, label);
		AlarmLauncher.setActivityClass(MainActivity.class);
		AlarmProviderConfig.setAuthority("yo.app.deskclock.provider");
		if (traceStartup) {
			Debug.stopMethodTracing();
		}
		YoRepository.init();
		// A missing resource name is stored in SystemContext.packageName. From then on,
		// onIdleReady and updateOngoingNotification treat any non-null value as "do not show the
		// ongoing notification".
		String criticalResourceCheckError = checkCriticalResources();
		if (criticalResourceCheckError != null) {
			SystemContext.packageName = criticalResourceCheckError;
			Crashlytics.setString("criticalResourceError", criticalResourceCheckError);
			Crashlytics.logException(new RuntimeException("Resource NOT found error"));
			DebugLog.logDebugTagged("Host", "init: failedToLoadResources!");
		}
		DebugLog.logDebug("Host.init(), ms=" + (System.currentTimeMillis() - YoHost.startTimeMs));
	}

	private static void logAnalyticsEvent(String eventName, String action, String label) {
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		bundle.putString("label", label);
		if (SystemContext.getInstance().firebaseAnalytics == null) {
			return;
		}
		SystemContext.getInstance().firebaseAnalytics.logEvent(eventName, bundle);
	}

	/**
	 * Returns the name of the first critical resource that is missing, or null when all are
	 * present. If an exception is thrown while loading a drawable, the name of the resource being
	 * loaded at that moment is returned.
	 */
	private String checkCriticalResources() {
		String criticalResourceName = "settings";
		try {
			Drawable d = ContextCompat.getDrawable(myApplication, R.drawable.ic_settings_grey600_24dp);
			if (d == null) return "settings";
			criticalResourceName = "ic_yowindow";
			d = ContextCompat.getDrawable(myApplication, R.drawable.ic_yowindow);
			if (d == null) return "ic_yowindow";
			criticalResourceName = "weatherIcon";
			d = ContextCompat.getDrawable(myApplication, R.drawable.weather_icons_color_large_01);
			if (d == null) return "weatherIcon";
			criticalResourceName = "temperatureIcon";
			d = ContextCompat.getDrawable(myApplication, R.drawable.t0);
			if (d == null) return "temperatureIcon";
		}
		catch (Exception e) {
			return criticalResourceName;
		}
		// getIdentifier returns 0 when the raw resource does not exist in this package.
		int resourceId = getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName());
		if (resourceId == 0) {
			return "uiAtlas";
		}
		return null;
	}

	/**
	 * The model may be set only once. A second call throws instead of replacing the model that
	 * onLoad and listeners already hold.
	 */
	public void setModel(HostModel value) {
		if (this.appModel != null) throw new IllegalStateException("myModel is already assigned");
		this.appModel = value;
	}

	private HostModel appModel;

	/**
	 * Runs once, from the load task's finish callback. The model must already be set.
	 */
	private void onLoad() {
		DebugLog.logDebug("Host.onLoad()");
		Utils.processWorkerQueue();
		if (this.appModel == null) throw new IllegalStateException("myModel is null");
		if (traceLoad) {
			Debug.startMethodTracing("/sdcard/host_start.trace", 83886080);
		}
		long t = System.currentTimeMillis();
		TimeText.setHourFormat(GeneralOptions.getGmtCorrectionMinutes());
		int currentVersionCode = ActivityLauncher.getVersionCode(this.myApplication);
		// A stored value of -1 means no previous version was recorded. The current version is
		// written, and the remote config fetch time reset, whenever it differs from the stored one.
		int oldVersionCode = GeneralOptions.getIntOption("last_version_code", -1);
		if (currentVersionCode != -1 && currentVersionCode != oldVersionCode) {
			GeneralOptions.putIntOption("last_version_code", currentVersionCode);
			RemoteConfigController.resetFetchAttemptTime();
		}
		LocationServer.init(this.myApplication.getApplicationContext(), () -> getStoredLocation());
		com.androidnetworking.AndroidNetworking.initialize(this.myApplication.getApplicationContext(), HttpLoader.getSharedClient());
		// The watcher is created before the cache and options listeners are attached, because
		// those listeners add tasks to it immediately.
		this.workWatcher = new CompositeTask();
		this.workWatcher.setWatcher(true);
		if (DebugFlags.debugBuild) {
			DebugTools.init(this.myApplication);
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener((task) -> {
				onInstanceIdComplete(task);
			});
		}

		try {
			SystemContext.getInstance().firebaseAnalytics.setUserProperty("subscription_powered", XmlUtil.formatBoolean(HostModel.isSubscriptionEnabled()));
		}
		catch (Exception e) {
			Crashlytics.logException(e);
		}

		FacebookSdk.sdkInitialize(this.myApplication);
		AppEventsLogger.activateApp(this.myApplication);
		this.analyticsLogger = AppEventsLogger.newLogger(this.myApplication);
		// Guards against a second onLoad or an earlier init of BitmapManager, since init must
		// happen exactly once.
		if (BitmapManager.getInstance() != null) throw new IllegalStateException("BitmapManager already initialized");
		BitmapManager.init(this.myApplication);
		BitmapLoadTask.enabled = true;

		// The remote config controller is started before applySettings() reads its values. The
		// same method then re-runs on every fetch through settingsListener.
		this.remoteConfigController.start();
		this.remoteConfigController.fetchedCallbacks.add(this.settingsListener);
		this.applySettings();

		if (HostModel.isFree()) {
			this.dataSync = new DataSyncTask();
			this.dataSync.start();
		}

		boolean testMode = DebugFlags.deviceTestMode;

		this.landscapeHistoryTracker = new LandscapeHistoryTracker();
		this.landscapeHistoryTracker.subscribe();

		this.appModel.getUnlockManager().start();

		WeatherManager.geti().getCache().onSaveTaskLaunch.add(this.cacheListener);
		this.cacheCleaner = new PurgeScheduler();

		this.wearWeatherSync = new WearWeatherSync();
		this.weatherResponseMonitor = new WeatherResponseMonitor();
		this.weatherResponseMonitor.register();

		Options.getRead().onChange.add(this.optionsListener);
		Options.getRead().onSaveTaskLaunch.add(this.optionsSaveListener);

		LocationManager mgr = this.appModel.getLocationManager();
		this.locationProviderFactory = new LocationProviderFactory();
		this.currentLocationKey = DebugOptions.getAndroidLocationMonitor();
		DebugFlags.enabled = DebugOptions.isOn();
		LocationMonitor androidMonitor = this.locationProviderFactory.create(this.myApplication, this.currentLocationKey);
		GeoLocationMonitor geo = new GeoLocationMonitor(mgr, this.myApplication);
		geo.setAndroidMonitor(androidMonitor);
		mgr.setGeoLocationMonitor(geo);

		boolean isFirstLaunch = false;
		DebugLog.installVersionCode = GeneralOptions.getInstallVersionCode();
		// An install version code of -1 means none was ever stored, which is how a first launch is
		// detected.
		if (DebugLog.installVersionCode == -1) isFirstLaunch = true;
		// The client id is the current time in ms as lowercase hex. For example, 1000 ms gives
		// "3e8". It is generated only when none exists.
		if (GeneralOptions.getClientId() == null) GeneralOptions.setClientId(Long.toHexString(System.currentTimeMillis()).toLowerCase());

		this.appModel.initServers();
		// The install version is recorded only when the current code is known. Otherwise the next
		// launch still looks like a first launch.
		if (isFirstLaunch) {
			if (currentVersionCode != -1) {
				GeneralOptions.setInstallVersionCode(currentVersionCode);
				CheckShowcaseVersionTask.ourInstallVersionCode = currentVersionCode;
			}
			resetOptions();
			SystemContext.getInstance().firebaseAnalytics.logEvent("host_first_launch", new Bundle());
		}

		// The analytics value is true only when the notification pref is on, the temperature pref
		// is on, and system notifications are allowed.
		boolean temperatureNotificationDisplayed = NotificationPrefs.isEnabled() && NotificationPrefs.isTemperatureEnabled() && NotificationManagerCompat.from(SystemContext.getInstance().getContext()).areNotificationsEnabled();
		Bundle notificationBundle = new Bundle();
		notificationBundle.putString("displayed", XmlUtil.formatBoolean(temperatureNotificationDisplayed));
		SystemContext.getInstance().firebaseAnalytics.logEvent("temperature_notification", notificationBundle);

		if (mgr.getSelectedId() == null) {
			mgr.selectLocation("#home", true);
		}

		if (ActivityLauncher.useServerSide) {
			this.jobController = new JobsController();
			// The controller is started only when a job scheduler is available.
			if (this.jobController.getJobScheduler() != null) {
				this.jobController.start();
			}
		}

		mgr.start();
		this.randomLandscapeSettings.start();

		if (DebugFlags.debugBuild) {
			this.initWeather();
		}

		if (DebugFlags.debugBuild) {
			boolean test = false;
		}

		this.locationMomentState = new LocationMomentState();

		getWidgetManager().start();

		Picasso.Builder b = new Picasso.Builder(this.myApplication);
		if (DebugFlags.debugBuild) {
			b.listener(YoHost::onImageLoadFailed);
		}
		Picasso picasso = b.build();
		Picasso.setSingletonInstance(picasso);

		YoStore.geti().buyUrl = HostModel.buildPurchaseUrl();

		this.landscapeNotificationController = new LandscapeNotificationController(this.myApplication);
		this.landscapeNotificationController.start();
		// the showcase is checked for new landscapes in the background
		CheckShowcaseVersionWorker.enqueuePeriodic(this.myApplication);

		this.alarmManager = new AlarmManager2();

		this.rainNotifier = new RainNotificationController(this.myApplication);
		this.rainNotifier.start();

		this.temperatureLeapNotifier = new TemperatureLeapNotifier(this.myApplication);
		// The temperature leap notifier is created but not started on emulated layouts, so its
		// getter still returns a non-null object.
		if (!DeviceConfig.emulatedLayout) {
			this.temperatureLeapNotifier.start();
		}

		// The ongoing notification is updated on a later task-runner turn, after the rest of
		// onLoad has finished.
		SystemContext.getInstance().taskRunner.post(() -> this.onIdleReady());

		if (traceLoad) {
			Debug.stopMethodTracing();
		}
	}

	private static String getStoredLocation() {
		return GeneralOptions.getClientId();
	}

	private static void onInstanceIdComplete(Task<InstanceIdResult> task) {
		if (!task.isSuccessful() && !ActivityLauncher.isOfflineMode()) {
			DebugLog.logExceptionWithMessage("Firebase.getInstanceId failed", task.getException());
			return;
		}

		InstanceIdResult result = task.getResult();
		DebugLog.logDebug("Firebase token: " + result.getToken());
	}

	private static void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
		DebugLog.logDebugFormatted("Host", "onImageLoadFailed: %s", uri);
	}

	/**
	 * Skips the notification update when a critical resource check failed. The null return
	 * satisfies the callback type.
	 */
	private Unit onIdleReady() {
		if (SystemContext.packageName != null) return null;
		this.updateOngoingNotification();
		return null;
	}

	public boolean isLoadFinished() {
		return this.loadTask != null && this.loadTask.isFinished();
	}

	public HostLoadTask requestLoadTask() {
		return this.requestLoad(null);
	}

	/**
	 * There is one shared load task. The first call creates and starts it. If it has already
	 * finished, doOnLoad runs synchronously on the caller's thread; otherwise doOnLoad runs once
	 * when the task finishes. A null doOnLoad only ensures the load is started.
	 */
	public HostLoadTask requestLoad(RsRunnable doOnLoad) {
		DebugLog.logDebug("Host.requestLoad()");
		Utils.processWorkerQueue();
		if (this.loadTask == null) {
			this.loadTask = new HostLoadTask();
			this.loadTask.onFinishCallback = event -> this.onLoadEvent(event);
			this.loadTask.start();
		}
		if (this.loadTask.isFinished()) {
			if (doOnLoad != null) {
				doOnLoad.run();
			}
			return this.loadTask;
		}
		if (doOnLoad != null) {
			this.loadTask.onFinishSignal.addOnce(event -> YoHost.runOnLoaded(doOnLoad, event));
		}
		if (!this.loadTask.isStarted()) {
			this.loadTask.start();
		}
		return this.loadTask;
	}

	private void onLoadEvent(AsyncTask2 event) {
		this.onLoad();
	}

	private static void runOnLoaded(RsRunnable doOnLoad, Event e) {
		doOnLoad.run();
	}

	/**
	 * Only the language is compared, so a change of country alone does not reload strings.
	 * Listeners receive true when the new orientation is portrait.
	 */
	public void onConfigurationChanged(Configuration conf) {
		Locale locale = conf.locale;
		if (!Utils.areEqual(locale.getLanguage(), this.defaultLocale.getLanguage())) {
			this.updateLocale(locale);
		}

		if (conf.orientation != this.orientation) {
			this.orientation = conf.orientation;
			Iterator iterator = this.orientationListeners.iterator();

			while (iterator.hasNext()) {
				OrientationListener listener = (OrientationListener) iterator.next();
				listener.onOrientationChanged(conf.orientation == Configuration.ORIENTATION_PORTRAIT);
			}
		}
	}

	/**
	 * Languages not in supportedLanguages fall back to "en". Date names are reset afterwards so
	 * they are rebuilt in the new language.
	 */
	private void updateLocale(Locale locale) {
		String language = locale.getLanguage();
		String languageKey = Strings.getLanguage(language);
		ArrayList langList = new ArrayList(Arrays.asList(HostModel.supportedLanguages));
		if (langList.indexOf(languageKey) == -1) language = "en";
		Strings.setLocale(language);
		InputStream stream = SystemContext.getInstance().getContext().getResources().openRawResource(R.raw.locale);
		Strings.load(stream, language);
		this.defaultLocale = locale;
		DateNames.reset();
	}

	public RandomLandscapeSettings getRandomLandscapeSettings() {
		return this.randomLandscapeSettings;
	}

	/**
	 * The job controller path is used only when server-side mode is on and downloads are allowed.
	 * Otherwise a forced-update request runs directly, and a missing clientItem is reported but
	 * still sent.
	 */
	public void downloadLocationInfo(String yoId, String clientItem) {
		if (ActivityLauncher.useServerSide && this.landscapeDownloadScheduler.canDownload()) {
			YoHost.getInstance().getJobController().downloadLocationInfo(yoId, clientItem);
			return;
		}
		if (clientItem == null) {
			Crashlytics.logException(new IllegalStateException("clientItem missing"));
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(yoId);
		request.setForceUpdate(true);
		request.clientItem = clientItem;
		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, this.appModel.getLocationManager());
		task.setName("Host.downloadLocationInfo()");
		task.start();
	}

	public HostModel getModel() {
		return this.appModel;
	}

	/**
	 * Created lazily, so this can be called before onLoad. onLoad starts the same instance.
	 */
	public WidgetHost getWidgetManager() {
		if (this.widgetManager == null) {
			this.widgetManager = new WidgetHost(this.myApplication);
		}

		return this.widgetManager;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public long getLastIdleTime() {
		return this.lastIdleTime;
	}

	public RemoteConfigController getRemoteConfigController() {
		return this.remoteConfigController;
	}

	public ActivityStateMonitor getActivityCallbacks() {
		return this.activityCallbacks;
	}

	public LandscapeDownloadScheduler getLandscapeDownloadScheduler() {
		return this.landscapeDownloadScheduler;
	}

	public JobsController getJobController() {
		return this.jobController;
	}

	public boolean isNotificationShown() {
		return this.notificationShown;
	}

	public LocationMomentState getLocationMomentState() {
		return this.locationMomentState;
	}

	public void addOrientationListener(OrientationListener listener) {
		this.orientationListeners.add(listener);
	}

	public void removeOrientationListener(OrientationListener listener) {
		this.orientationListeners.remove(listener);
	}

	public DataSyncTask getDataSync() {
		return this.dataSync;
	}

	public WearWeatherSync getWearWeatherSync() {
		return this.wearWeatherSync;
	}

	/**
	 * Throws until create() has run. Use isInitialized() to check without throwing.
	 */
	public static YoHost getInstance() {
		if (instance == null) throw new IllegalStateException("ourInstance is null");
		return instance;
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	private static void noOp(Event e) {
	}

	public static void create(YoWindowApplication application) {
		new YoHost(application);
	}

	private void applyDebugFlags() {
		DebugLog.stackTraceOn = false;
		DebugLog.suppressAnalytics = true;
		DebugLog.traceEnabled = false;
		RemoteConfigController.forceDownload = false;
		if (!BuildDefaults.defaultFlag) {
			boolean test = false;
		}

	}

	private void applyBuildFlags() {
		AppCore.debugLogging = true;
	}

	public Context getContext() {
		return myApplication;
	}

	public RainNotificationController getRainNotifier() {
		return rainNotifier;
	}

	public TemperatureLeapNotifier getTemperatureLeapNotifier() {
		return temperatureLeapNotifier;
	}

	public AlarmManager2 getAlarmManager() {
		return alarmManager;
	}

	private void onSettingsChanged(Object e) {
		this.applySettings();
	}

	private void applySettings() {
		this.appModel.getLocationManager().setTransientWeatherRadiusMeters(this.remoteConfigController.getConfigLong("transient_weather_radius_meters"));
		InternetAccessLock.setLocked(this.remoteConfigController.isInternetAccessLocked());
		WeatherManager.geti().firstHomeProviderIsDefault = this.remoteConfigController.getConfigBoolean("first_home_weather_provider_is_default");
	}

	// Sanity check of the runtime's float handling
	private Exception checkFloatSanity() {
		float f = 2;
		int comparison = f > 2.0f ? 1 : f == 2.0f ? 0 : -1;
		if (!Float.isNaN(Float.NaN)) return new RuntimeException("NaN test failed");

		return null;
	}

	/**
	 * The service is started or stopped only when the desired state changes, and listeners are
	 * then notified. On API 26 and above, the service must be started with startForegroundService.
	 */
	private void updateOngoingNotification() {
		boolean canShow = !DeviceConfig.emulatedLayout && NotificationPrefs.isEnabled() && SystemContext.packageName == null;
		// Below API 21, the temperature pref is also required for the notification to show.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			canShow = canShow && NotificationPrefs.isTemperatureEnabled();
		}

		if (this.notificationShown != canShow) {
			this.notificationShown = canShow;
			Context context = this.myApplication;
			Intent intent = new Intent(context, OngoingNotificationService.class);
			if (canShow) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}
			} else {
				context.stopService(intent);
			}

			this.notificationSignal.dispatch(null);
		}
	}

	private void resetOptions() {
		String unitSystem = WeatherPrefs.getInstance().getSelectedId();
		WeatherPrefs.getInstance().setUnitSystem(unitSystem);
		Options.getWrite().invalidate();
	}

	/**
	 * The callback is posted on the task runner once all watched save tasks are done. If none are
	 * pending, it is posted on the next turn.
	 */
	public void postAfterWork(final Function0<Unit> callback) {
		SystemContext.getInstance().taskRunner.post(() -> this.postWhenWorkFinished(callback));
	}

	private Unit postWhenWorkFinished(Function0<Unit> callback) {
		DebugLog.logDebug("myWorkWatcher.isFinished()=" + this.workWatcher.isFinished());
		// The check is made on the task runner, so the result reflects tasks added before this
		// turn.
		if (this.workWatcher.isFinished()) {
			SystemContext.getInstance().taskRunner.post(callback);
		}
		else {
			this.workWatcher.onFinishSignal.addOnce(event -> YoHost.runAfterWork(callback, event));
		}
		return null;
	}

	private static void runAfterWork(Function0<Unit> callback, Event e) {
		DebugLog.logDebug("myWorkWatcher.onFinishSignal()");
		SystemContext.getInstance().taskRunner.post(callback);
	}

	private void initWeather() {
		this.createWeather();
	}

	private void createWeather() {
		this.currentWeather = new MomentWeather();
	}

	public void onPause() {
		if (this.paused) return;
		this.paused = true;
	}

	public void onResume() {
		if (!this.paused) return;
		this.paused = false;
	}

	/**
	 * The busy signal fires only on the 0 to 1 transition, so nested beginBusy calls do not repeat
	 * it.
	 */
	public void beginBusy() {
		++this.busyCount;
		if (this.busyCount == 1) {
			this.busySignal.dispatch(null);
		}

	}

	/**
	 * Each call must match an earlier beginBusy. The signal fires only when the count returns to
	 * 0, and the idle time is recorded only when callNoBusy is true.
	 */
	public void endBusy(boolean callNoBusy) {
		if (callNoBusy) {
			this.lastIdleTime = DateUtil.currentTime();
		}

		--this.busyCount;
		if (this.busyCount == 0) {
			this.busySignal.dispatch(null);
		}

	}

	/**
	 * Any non-zero count counts as busy, including a negative count left by unmatched endBusy
	 * calls.
	 */
	public boolean isBusy() {
		return this.busyCount != 0;
	}

	public interface OrientationListener {
		void onOrientationChanged(boolean isPortrait);
	}
}
