/*
 * Runs the main screen's start-up chain and lifecycle. init creates the model and controllers, and
 * attachView adds the GL surface. Once the surface exists, the GL thread loads UI resources,
 * builds the stage, HUD and wait screen, selects the first landscape and finally calls onLoaded.
 * Each asynchronous step returns early once dispose has set disposing, because dispose nulls the
 * view and controllers the later steps use. Lifecycle calls from the fragment toggle weather
 * updates, the parallax source and the surface, and a counter tracks native windows shown over the
 * screen.
 */
package yo.app;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.signal.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.thread.TimedDispatcher;

import app.gesture.AppStageController;
import yo.app.controller.AppViewController;
import yo.app.forecast.widget.AbstractHudScreen;
import yo.app.model.LocationHolder;
import yo.app.phone.PhoneScreenController;
import yo.app.tablet.TabletScreen;
import yo.app.view.AppView;
import yo.app.view.LocalTimeController;
import yo.host.controller.WaitScreenController;
import yo.host.location.ParallaxSource;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.host.UiResourceLoadTask;
import yo.host.YoHost;

/**
 * The main screen's core: owns the location model, the GL view with its stage and HUD screen, the
 * stage controller and the view controller, and passes the fragment's lifecycle on to them.
 * Subclasses route permission requests to the fragment they keep in fragmentActivity.
 */
public abstract class AppCore {
	public static boolean debugLogging = false;

	public final Signal<Event> onResetHome = new Signal<>();
	public final Signal<Event> onNativeWindowOpened = new Signal<>();
	public final Signal<Event> onNativeWindowClosed = new Signal<>();
	public final Signal<Event> onPaused = new Signal<>();
	public final Signal<Event> onResumed = new Signal<>();

	/**
	 * Set by subclasses; the base class only hands it out through getFragmentActivity.
	 */
	protected Fragment fragmentActivity;

	private final Context context;
	private final String name;
	private final int role;
	private LocationHolder model;
	private AppView view;
	private SoundManager soundManager;
	private AppStageController stageController;
	private AppViewController appViewController;
	private LocalTimeController localTimeController;
	private ParallaxSource parallaxSource;
	private YoStageLandscapeSelectTask landscapeSelectTask;
	/** The landscape the stage starts with, resolved on the main thread for the place the screen opens on. */
	private String landscapeId;
	private boolean disposing;
	private boolean disposed;
	/**
	 * Both start true, so the screen counts as paused and stopped until onStart and onResume run.
	 */
	private boolean paused = true;
	private boolean stopped = true;
	/**
	 * Counts open native windows; beforeNativeWindowOpen and afterNativeWindowClosed must be
	 * called in pairs for it to return to 0.
	 */
	private int nativeWindowCount;

	/**
	 * Builds the stage once the GL surface exists; it runs on the GL thread.
	 */
	private EventListener surfaceCreatedListener = (event) -> {
		getThreadController().post(() -> {
			createStage();
			return kotlin.Unit.INSTANCE;
		});
	};

	public AppCore(Activity activity, String name) {
		this.context = activity;
		this.name = name;
		// 2 is the TV role, 1 the phone and tablet app.
		role = DeviceConfig.tvMode ? 2 : 1;
	}

	/**
	 * Creates the model on the home location, the sound manager and the view controller.
	 */
	public void init() {
		// Must run before attachView and onResume, which use the model and the parallax source
		// created here.
		if (debugLogging) DebugLog.logDebug("AppCore.init(), name=" + name);
		model = new LocationHolder(name);
		model.getLocation().select(Location.ID_HOME);
		// the stage and the HUD follow the moment model's weather and day
		model.getMomentModel().setEnabled(true);
		model.setWeatherAutoUpdate(true);
		soundManager = new SoundManager(context);
		appViewController = new AppViewController(this);
		localTimeController = new LocalTimeController(this);
		parallaxSource = new ParallaxSource();
	}

	/**
	 * Adds the GL surface to the layout; the stage and HUD are built when the surface is created.
	 */
	public void attachView(ViewGroup layout) {
		// Reads the model, so init must have run; the id is kept for createStageAndHud.
		landscapeId = YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId(model.getLocation().getMainId());
		view = new AppView(this);
		// The listener is removed again in dispose before the view is disposed.
		view.surfaceView.createdEvents.add(surfaceCreatedListener);
		layout.addView(view.surfaceView);
	}

	private void createStage() {
		// The surface can be created after dispose has begun; in that case the stage is never
		// built.
		if (disposing) return;
		// the HUD's controls are skinned from the UI atlas
		UiResourceLoadTask uiTask = new UiResourceLoadTask(view.getRenderer());
		uiTask.onFinishSignal.add((EventListener) e -> {
			// On a failed load the chain stops here: no stage or HUD is built and onLoaded is
			// never called.
			if (uiTask.isSuccess()) createStageAndHud();
		});
		uiTask.start();
	}

	private void createStageAndHud() {
		if (disposing) return;
		stageController = new AppStageController(this);
		// The stage is built before the HUD because the HUD is handed it, and selectLandscape
		// later reads it through view.hud.stage.
		YoStage stage = stageController.requireStage();
		stageController.attach();
		view.getStage().addChild(stage);

		AbstractHudScreen hud = createHud();
		hud.stage = stage;
		view.hud = hud;
		view.getStage().addChild(hud);

		WaitScreenController waitScreenController = new WaitScreenController(view.getRenderer());
		waitScreenController.start();
		view.waitScreen = waitScreenController.getWaitScreen();
		view.getStage().addChild(view.waitScreen);
		appViewController.setHostController(waitScreenController);

		// This uses the id resolved in attachView; onLandscapeLoaded runs when the task signals
		// its finish.
		Task2 task = selectLandscape(landscapeId, true);
		task.onFinishSignal.add((EventListener) e -> onLandscapeLoaded());
	}

	private void onLandscapeLoaded() {
		if (disposing) return;
		// view is null after dispose, so the disposing check above guards this line when dispose
		// runs while the landscape loads.
		appViewController.attachLandscape(view.hud.stage.getLandscape());
		onLoaded();
	}

	protected AbstractHudScreen createHud() {
		if (DeviceConfig.tabletLayout) return new TabletScreen(this);
		return new PhoneScreenController(this);
	}

	/**
	 * Called once the first landscape is shown and the HUD is attached.
	 */
	protected abstract void onLoaded();

	/**
	 * Loads the landscape and shows it. A selection still running is cancelled.
	 */
	public Task2 selectLandscape(String landscapeId, boolean selectNow) {
		// A running task is cancelled before the field is replaced, so dispose only ever has the
		// newest task to cancel.
		if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
			landscapeSelectTask.cancel();
		}
		// Needs view.hud, so selectLandscape may only run after createStageAndHud has set it.
		YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(view.hud.stage, landscapeId);
		landscapeSelectTask = task;
		task.start();
		// the wait screen shows the stage's tasks that its renderer monitors
		view.getRenderer().getTaskMonitor().add(task);
		return task;
	}

	/**
	 * Shows the location the location manager has selected, with its landscape.
	 */
	public void resolveCurrentLocationAndLandscape(boolean selectNow) {
		// Call only with the view attached: the post below goes through getThreadController, which
		// is null before attachView.
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		String locationId = manager.getSelectedId();
		model.getLocation().select(locationId);
		String id = YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId(locationId);
		// The landscape is selected on the GL thread, where the stage lives.
		getThreadController().post(() -> {
			if (!disposing) selectLandscape(id, selectNow);
			return kotlin.Unit.INSTANCE;
		});
	}

	/**
	 * Selects the location in the location manager, on the main thread, so that the header names it,
	 * and shows it with its landscape (before the view is attached, the view starts with it); the
	 * home location also tells onResetHome listeners.
	 */
	public void selectLocation(String locationId, boolean resetHome) {
		// The selection runs on the next frame, while onResetHome is dispatched at once. Its
		// listeners therefore run before the location manager has the home location selected.
		SystemContext.getInstance().taskRunner.postNextFrame(() -> {
			LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
			manager.selectLocation(locationId, true);
			manager.apply();
			// Without a view, only the model follows, and attachView later resolves the landscape
			// from it; with a view, the landscape is selected as well.
			if (!disposing) { if (view == null) model.getLocation().select(locationId); else resolveCurrentLocationAndLandscape(true); }
			return kotlin.Unit.INSTANCE;
		});
		if (resetHome && Location.ID_HOME.equals(locationId)) {
			onResetHome.dispatch(null);
		}
	}

	/**
	 * Reloads the current weather and the forecast of the selected location.
	 */
	public void loadWeather() {
		model.getLocation().weather.loadWeather(true);
	}

	public void onStart() {
		stopped = false;
	}

	public void onStop() {
		stopped = true;
	}

	public void onResume() {
		paused = false;
		if (view != null) view.surfaceView.onResume();
		// Weather updates and tilt run only while resumed; onPause turns both off again.
		model.setWeatherAutoUpdate(true);
		parallaxSource.setActive(true);
		onResumed.dispatch(null);
	}

	public void onPause() {
		paused = true;
		if (view != null) view.surfaceView.onPause();
		model.setWeatherAutoUpdate(false);
		parallaxSource.setActive(false);
		onPaused.dispatch(null);
	}

	public void beforeNativeWindowOpen() {
		nativeWindowCount++;
		onNativeWindowOpened.dispatch(null);
	}

	public void afterNativeWindowClosed() {
		nativeWindowCount--;
		onNativeWindowClosed.dispatch(null);
	}

	public boolean hasNativeWindowOpen() {
		return nativeWindowCount > 0;
	}

	public int getNativeWindowCounter() {
		return nativeWindowCount;
	}

	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
	}

	public void requestStoragePermission(PermissionResultCallback callback) {
		requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, callback);
	}

	public void addPermissionCallback(PermissionResultCallback callback) {
		requestStoragePermission(callback);
	}

	public void onPermissionResult(int requestCode) {
	}

	public void dispose() {
		// Set first, so callbacks already queued on the GL thread or in tasks see it and stop.
		disposing = true;
		if (landscapeSelectTask != null && landscapeSelectTask.isRunning()) {
			landscapeSelectTask.cancel();
		}
		landscapeSelectTask = null;
		if (appViewController != null) {
			appViewController.dispose();
			appViewController = null;
		}
		if (localTimeController != null) {
			localTimeController.dispose();
			localTimeController = null;
		}
		if (parallaxSource != null) parallaxSource.setActive(false);
		if (stageController != null) {
			stageController.detach();
			stageController = null;
		}
		if (view != null) {
			// The surface listener is removed before the view is disposed, so a late surface
			// creation does not post createStage.
			if (view.surfaceView != null) view.surfaceView.createdEvents.remove(surfaceCreatedListener);
			view.dispose();
			view = null;
		}
		if (soundManager != null) {
			soundManager.dispose();
			soundManager = null;
		}
		if (model != null) {
			model.release();
			model = null;
		}
		// Set last: isDisposed turns true only after everything has been released, while
		// isDisposing is true from the start.
		disposed = true;
	}

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		// The constructor only takes an Activity, so this cast holds.
		return (Activity) context;
	}

	public Fragment getFragmentActivity() {
		return fragmentActivity;
	}

	public int getRole() {
		return role;
	}

	public LocationHolder getModel() {
		return model;
	}

	public AppView getView() {
		return view;
	}

	/**
	 * The GL thread's dispatcher; null until the view is attached.
	 */
	public TimedDispatcher getThreadController() {
		if (view == null || view.surfaceView == null) return null;
		return view.surfaceView.getThreadController();
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	public AppStageController getStageController() {
		return stageController;
	}

	public AppViewController getSleepController() {
		return appViewController;
	}

	/**
	 * Moves the scene's moment for time swipes, the time bar and the live button.
	 */
	public LocalTimeController getAppViewController() {
		return localTimeController;
	}

	/**
	 * The device tilt the stage controller turns into the landscape's parallax; active while resumed.
	 */
	public ParallaxSource getContentController() {
		return parallaxSource;
	}

	public boolean isDisposing() {
		return disposing;
	}

	public boolean isDisposed() {
		return disposed;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isStopped() {
		return stopped;
	}
}
