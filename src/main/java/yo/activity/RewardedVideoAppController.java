package yo.activity;

import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.l.task.Task2;
import rs.lib.signal.Signal;
import rs.lib.time.Moment;
import yo.app.AppCore;
import yo.app.PermissionResultCallback;
import yo.app.ShotController;
import yo.app.promo.PromoSequence;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.lib.model.repository.Options;

/**
 * Keeps the owning fragment in fragmentActivity and sends permission requests and results to it.
 */
public class RewardedVideoAppController extends AppCore {
	/**
	 * Main-screen start signals, dispatched on the main thread: onInitialized after init(), then,
	 * once the first landscape is shown, onPreloadFinish, onSplashHide and onAppReady.
	 */
	public final Signal<Event> onInitialized = new Signal<>();
	public final Signal<Event> onPreloadFinish = new Signal<>();
	public final Signal<Event> onSplashHide = new Signal<>();
	public final Signal<Event> onAppReady = new Signal<>();
	public ActivityInput input;
	public LibException preloadError;
	private RewardedVideoOwner rewardedVideoOwner;
	private InterstitialOwner interstitialOwner;
	private InterstitialController interstitialController;
	/**
	 * Called on the GL thread once the stage is ready, after onAppReady.
	 */
	public Runnable onStageReady;
	private AppActivityController gdprController;
	private ShotController storeShots;
	private PromoSequence videoCapture;

	public RewardedVideoAppController(MainFragment activity) {
		super(activity.getActivity(), "app");
		fragmentActivity = activity;
	}

	@Override
	public void init() {
		super.init();
		// the place and the time that a widget or a notification opened the screen on, as
		// onNewIntent applies them to a running screen; the local time is the place's, set once it is shown
		if (input.locationId != null) selectLocation(input.locationId, false);
		Moment moment = getModel().getMomentModel().moment;
		getModel().getLocation().getThreadController().postNextFrame(() -> {
			if (input.date != 0) moment.setLocalDay(input.date);
			else if (input.time != 0) moment.setLocalTime(input.time);
			moment.validate();
			return kotlin.Unit.INSTANCE;
		});
		onInitialized.dispatch(new Event("initialized"));
	}

	@Override
	public void dispose() {
		super.dispose();
		// The fragment reference is dropped after super.dispose(), so permission calls after this
		// point will fail.
		fragmentActivity = null;
		if (rewardedVideoOwner != null) {
			rewardedVideoOwner.dispose();
			rewardedVideoOwner = null;
		}
		if (interstitialOwner != null) {
			interstitialOwner.dispose();
			interstitialOwner = null;
		}
		if (gdprController != null) {
			gdprController.dispose();
			gdprController = null;
		}
	}

	/**
	 * Runs on the GL thread; the fragment hears of it on the main thread.
	 */
	@Override
	protected void onLoaded() {
		SystemContext.getInstance().taskRunner.post(() -> {
			if (isDisposing()) return kotlin.Unit.INSTANCE;
			onPreloadFinish.dispatch(new Event("preloadFinish"));
			onSplashHide.dispatch(new Event("splashHide"));
			onAppReady.dispatch(new Event("appReady"));
			// Queued after the GL-thread wiring the app-ready listeners queued, which sets onStageReady.
			getThreadController().post(() -> {
				if (!isDisposing() && onStageReady != null) onStageReady.run();
				return kotlin.Unit.INSTANCE;
			});
			return kotlin.Unit.INSTANCE;
		});
	}

	public AppActivityController getGdprController() {
		if (gdprController == null) {
			gdprController = new AppActivityController(this);
		}
		return gdprController;
	}

	/**
	 * The main screen's controller for the back key and GL-thread tasks.
	 */
	public RewardedVideoAppController getScreenController() {
		return this;
	}

	public RewardedVideoAppController getTaskController() {
		return this;
	}

	/**
	 * Starts the task on the GL thread; with delay it waits for the next frame.
	 */
	public void add(Task2 task, boolean delay) {
		kotlin.jvm.functions.Function0<kotlin.Unit> start = () -> {
			if (!isDisposing()) task.start();
			return kotlin.Unit.INSTANCE;
		};
		if (delay) {
			getThreadController().postNextFrame(start);
		} else {
			getThreadController().post(start);
		}
	}

	/**
	 * The stage keeps no back steps of its own: back goes on to the fragment.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * The HUD lays itself out again on the GL thread for the new configuration.
	 */
	public void onConfigurationChanged() {
		if (getView() == null || getView().hud == null) return;
		getThreadController().post(() -> {
			if (getView() != null && getView().hud != null) getView().hud.invalidateAll();
			return kotlin.Unit.INSTANCE;
		});
	}

	/**
	 * Shows the location the location manager has selected now, with its landscape.
	 */
	public void applyLocationChange(boolean selectNow) {
		resolveCurrentLocationAndLandscape(selectNow);
	}

	/**
	 * Leaving the app: the weather stops updating itself until the fragment resumes.
	 */
	public void onApplicationPause() {
		if (getModel() != null) getModel().setWeatherAutoUpdate(false);
	}

	public RewardedVideoAppController getWallpaperController() {
		return this;
	}

	/**
	 * Leaves the wallpaper preview: the screen closes, on the main thread.
	 */
	public void exitPreview() {
		SystemContext.getInstance().taskRunner.post(() -> {
			if (fragmentActivity != null && fragmentActivity.getActivity() != null) {
				fragmentActivity.getActivity().finish();
			}
			return kotlin.Unit.INSTANCE;
		});
	}

	public InterstitialController getInterstitialController() {
		if (interstitialController == null) {
			interstitialController = new InterstitialController();
		}
		return interstitialController;
	}

	public MainFragment getFragment() {
		return (MainFragment) fragmentActivity;
	}

	/**
	 * Screens opened on top of the main screen count as open native windows.
	 */
	public void onActivityOpen() {
		beforeNativeWindowOpen();
	}

	public void onActivityClose() {
		afterNativeWindowClosed();
	}

	/**
	 * Screens that were opened before the app was ready are counted in at once.
	 */
	public void setPendingActivityCount(int count) {
		for (int i = 0; i < count; i++) {
			beforeNativeWindowOpen();
		}
	}

	/**
	 * Writes options still waiting for their deferred save.
	 */
	public void flushState() {
		Options.getWrite().apply();
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		((MainFragment)fragmentActivity).requestPermissions(permissions, callback);
	}

	@Override
	public void requestStoragePermission(PermissionResultCallback callback) {
		((MainFragment)fragmentActivity).requestStoragePermission(callback);
	}

	@Override
	public void onPermissionResult(int requestCode) {
		((MainFragment)fragmentActivity).openActivityFor(requestCode);
	}

	/**
	 * Creates the rewarded video owner the first time it is asked for, then returns the same one
	 * until dispose.
	 */
	public RewardedVideoOwner getRewardedVideoOwner() {
		if (rewardedVideoOwner == null) {
			rewardedVideoOwner = new RewardedVideoOwner(this);
		}
		return rewardedVideoOwner;

	}

	public ShotController getStoreShots() {
		if (storeShots == null) {
			storeShots = new ShotController(this);
		}
		return storeShots;
	}

	public PromoSequence getVideoCapture() {
		if (videoCapture == null) {
			videoCapture = new PromoSequence(this);
		}
		return videoCapture;
	}

	public InterstitialOwner getInterstitialOwner() {
		if (interstitialOwner == null) {
			interstitialOwner = new InterstitialOwner(this);
		}
		return interstitialOwner;
	}
}
