/*
 * Drives a live wallpaper engine from its first landscape through location and landscape
 * selection, pause and resume, and teardown. applyLandscape shows the initial landscape and fades
 * out the wallpaper; when the fade ends, the wait screen starts and bindLocation subscribes to
 * location changes and sets started. Option, moment, home, location-info and random-landscape
 * events all lead into resolveCurrentLocationAndLandscape, which picks target ids and starts a
 * SelectLocationTask or a YoStageLandscapeSelectTask, each tracked in its own field. Work moves
 * between the system task runner and the stage ticker, and deferred steps check disposed because
 * dispose removes listeners, cancels tasks and nulls the engine.
 */
package yo.wallpaper;

import kotlin.Unit;

import rs.lib.SystemContext;
import rs.lib.DebugLog;
import rs.lib.core.RsRunnable;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.core.deferred.Controller;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.signal.SignalEvent;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import yo.app.view.SkyColorScheme;
import yo.host.MomentChangeEvent;
import yo.host.RandomLandscapeManager;
import yo.host.RandomLandscapeSettings;
import yo.host.YoHost;
import yo.host.controller.WaitScreenController;
import yo.host.controller.YoStageController;
import yo.host.location.LocationMomentState;
import yo.host.location.ParallaxSource;
import yo.host.location.SelectLocationTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.LocationModel;
import yo.wallpaper.settings.WallpaperSettings;
import yo.wallpaper.view2.StageHolder;
import yo.wallpaper.view2.StageSizeController;

public class WallpaperController {
	/**
	 * Static, so it is shared by every instance; it gates only some log calls, while other
	 * logDebug calls run unconditionally.
	 */
	public static boolean debug;
	/**
	 * Created and attached in applyLandscape, detached in dispose.
	 */
	private SkyColorScheme landscapeView;
	private StageSizeController stageController;
	private BackgroundUpdater animationController;
	private LocationInfo locationInfo;
	/**
	 * Non-null from selectLandscape until its finish callback runs; its target id is compared so
	 * that a repeated request for the same landscape is dropped.
	 */
	private YoStageLandscapeSelectTask landscapeSelectTask;
	/**
	 * While this is non-null, landscape-only changes are deferred, because the finish listener
	 * runs another resolve pass once the location is loaded.
	 */
	private SelectLocationTask locationSelectTask;
	/**
	 * Set from moment change events; when null, "#home" is used as the target location.
	 */
	private String locationId;
	/**
	 * Moves on to location selection whether or not the fade completed.
	 */
	private WaitScreen.FinishCallback fadeOutCallback = completed -> onFadeOutFinished(completed);
	private EventListener locationManagerListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		// Any location manager change re-resolves the target with the new-location flag off.
		public void handleEvent (Event e) {
			resolveCurrentLocationAndLandscape(false);
		}
	};
	private EventListener locationInfoListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		// Prefers the user's selected landscape with any random placeholder resolved, and
		// otherwise falls back to the landscape for "#home". The id is applied on the stage ticker
		// because applyLandscapeId reads and changes the stage's landscape.
		public void handleEvent (Event event) {
			String selectedLandscapeId = WallpaperSettings.getSelectedLandscapeId();
			RandomLandscapeSettings rs = YoHost.getInstance().getRandomLandscapeSettings();
			String landscapeId = selectedLandscapeId != null ? rs.resolveRandomPlaceholder(selectedLandscapeId) : rs.resolveLandscapeId("#home");
			wallpaper.getStage().addTicker(new RsRunnable() {
				@Override
				public void run() {
					applyLandscapeId(landscapeId);
				}
			});
		}
	};
	/**
	 * Added to the wait screen's start signal; it does nothing.
	 */
	private EventListener stageListener = (EventListener<Event>) e -> noOp(e);
	private EventListener updateListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		public void handleEvent (Event event) {
			// When the wait screen finishes, a redraw is requested so the revealed stage is
			// painted.
			wallpaper.requestRedraw();
		}
	};
	private EventListener homeChangeListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		// Only deltas with the home flag set matter. The work is moved to the task runner and
		// disposed is checked again because the controller can be disposed before the ticker runs.
		public void handleEvent (Event e) {
			if (disposed) return;
			LocationDelta delta = (LocationDelta) ((SignalEvent)e).data;
			if (!delta.home) return;
			SystemContext.getInstance().taskRunner.addTicker(new RsRunnable() {
				@Override
				public void run() {
					if (disposed) return;
					resolveCurrentLocationAndLandscape(false);
				}
			});
		}
	};
	/**
	 * Kept as a single final instance so the contains and remove checks in pause, dispose and
	 * resolveCurrentLocationAndLandscape always find the same listener.
	 */
	private final EventListener<Event> randomChangeListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		public void handleEvent (Event event) {
			DebugLog.logDebug("onRandomLandscapeChange(), currentId=" + YoHost.getInstance().getRandomLandscapeSettings().getRandom().getCurrentId());
			resolveCurrentLocationAndLandscape(false);
		}
	};
	private EventListener optionsListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		// An options change that arrives after dispose is logged and skipped; otherwise a full
		// refresh runs.
		public void handleEvent (Event e) {
			if (disposed) {
				DebugLog.failWithMessage("WallpaperController is disposed, skipped");
				new RuntimeException("WallpaperController is disposed, skipped");
				return;
			}
			scheduleRefresh();
		}
	};
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			handleEvent((Event) event);
		}

		public void handleEvent(Event event) {
			MomentChangeEvent momentChange = (MomentChangeEvent) event;
			WallpaperController.this.wallpaper.getStage().addTicker(() -> applyMomentChange(momentChange));
		}

		// Copies the new moment into the model, then invalidates and applies it. A location switch
		// starts only if the event's id matches neither the current id nor the resolved id; for
		// example, with id "#home" resolving to "123", an event for "123" keeps the location. A
		// switch cancels any pending selection and remembers the id so later resolves target it.
		private Unit applyMomentChange(MomentChangeEvent momentChange) {
			if (disposed) return null;
			MomentModel momentModel = WallpaperController.this.wallpaper.getModel().getMomentModel();
			momentModel.moment.assign(momentChange.moment);
			momentModel.invalidateAll();
			momentModel.apply();
			Location location = WallpaperController.this.wallpaper.getModel().getLocation();
			if (!Utils.areEqual(location.getId(), momentChange.locationId) && !Utils.areEqual(location.getResolvedId(), momentChange.locationId)) {
				if (WallpaperController.this.locationSelectTask != null)
					WallpaperController.this.locationSelectTask.cancel();
				WallpaperController.this.locationId = momentChange.locationId;
				WallpaperController.this.atomicSelectLocation(momentChange.locationId, false);
			}
			return null;
		}

	};
	/**
	 * Set in bindLocation; pause and resume do nothing until then.
	 */
	private boolean started = false;
	private boolean landscapeSet = false;
	/**
	 * Set first in dispose and checked by each deferred callback, since tickers queued earlier can
	 * still run afterwards.
	 */
	private boolean disposed = false;
	/**
	 * Starts true and afterwards mirrors WallpaperSettings.isDynamic once updateAnimationMode sees
	 * a change; sent to the engine as 1 or 0.
	 */
	private boolean animationMode = true;
	private Wallpaper.Engine wallpaper;
	/**
	 * Active only while resumed in dynamic mode; its shift is reloaded from settings on each
	 * refresh.
	 */
	private ParallaxSource sleepLock;

	/**
	 * Controllers are not created here; initControllers must run before applyLandscape, which uses
	 * stageController.
	 */
	public WallpaperController(Wallpaper.Engine wallpaper) {
		if (debug) {
            DebugLog.logDebug("WallpaperController()");
        }
		this.wallpaper = wallpaper;
		sleepLock = new ParallaxSource();
	}

	public void initControllers() {
		stageController = new StageSizeController(this);
		animationController = new BackgroundUpdater(this);
	}

	/**
	 * disposed is set before anything else so queued work bails out, then every listener is
	 * removed from its source and both tasks are cancelled. The engine reference is cleared last
	 * because the steps above still read its model. animationController is disabled inside the
	 * stageController check because initControllers creates both together.
	 */
	public void dispose() {
		if (debug) {
            DebugLog.logDebug("WallpaperController.dispose()");
        }
        this.disposed = true;
		if (this.landscapeView != null) {
			this.landscapeView.detach();
		}
		LocationMomentState sharedState = YoHost.getInstance().getLocationMomentState();
		if (sharedState != null) {
			sharedState.changeDispatcher.remove(momentListener);
		}
		Options.getRead().onChange.remove(optionsListener);
		if (stageController != null) {
			stageController.release();
			animationController.disable();
		}
		sleepLock.setActive(false);

		if (this.landscapeSelectTask != null) {
			this.landscapeSelectTask.cancel();
			this.landscapeSelectTask = null;
		}
		if (this.locationSelectTask != null) {
			this.locationSelectTask.cancel();
			this.locationSelectTask = null;
		}

		YoHost.getInstance().getModel().getLocationManager().onChange.remove(this.locationManagerListener);
		if (this.locationInfo != null) {
			this.locationInfo.onChange.remove(this.locationInfoListener);
			this.locationInfo = null;
		}
		LocationModel locationModel = this.wallpaper.getModel();
		// The model may not exist yet if the engine never loaded one.
		if (locationModel != null) {
			locationModel.getLocation().onChange.remove(this.homeChangeListener);
		}

		RandomLandscapeManager rlm = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
		if (rlm.changeSignal.contains(this.randomChangeListener)) {
			rlm.changeSignal.remove(this.randomChangeListener);
		}

		this.wallpaper = null;
	}

	/**
	 * Attaches the stage controller, subscribes to shared moment changes, sets the landscape and
	 * attaches the sky color scheme, then flushes and queues the fade-out on the stage ticker. A
	 * task-runner step then refreshes, subscribes to options and, when the location's landscape is
	 * "#random" and the wallpaper is not paused, starts following random landscape changes.
	 */
	public void applyLandscape (Landscape landscape) {
		landscapeSet = true;
		stageController.attach();
		LocationMomentState sharedState = YoHost.getInstance().getLocationMomentState();
		if (sharedState != null) {
			sharedState.changeDispatcher.add(momentListener);
		}

		StageHolder stageHolder = wallpaper.getView();
		stageHolder.stageHost.getStage().setLandscape(landscape);
		this.landscapeView = new SkyColorScheme(stageHolder.getStage().getResourceManager(), stageHolder.stageHost.getStage());
		this.landscapeView.attach();

		Controller stage = this.wallpaper.getStage();
		stage.getDeferrer().requestFlush();

		WallpaperController self = this;
		stage.addTicker(() -> self.fadeOutWallpaper());

		// With no location chosen yet the home location is used, e.g. null becomes "#home".
		String locationId = this.locationId;
		if (locationId == null) {
            locationId = "#home";
        }
		final String targetLocationId = locationId;
		SystemContext.getInstance().taskRunner.addTicker(new RsRunnable() {
			@Override
			public void run() {
				if (disposed) return;
				scheduleRefresh();
				Options.getRead().onChange.add(optionsListener);
				RandomLandscapeSettings rs = YoHost.getInstance().getRandomLandscapeSettings();
				String realId = rs.findLandscapeIdForLocation(targetLocationId);
				RandomLandscapeManager rlm = rs.getRandom();
				if ("#random".equals(realId) && !wallpaper.isPaused()) {
					rlm.seeCurrent();
					if (!rlm.changeSignal.contains(randomChangeListener)) {
						rlm.changeSignal.add(randomChangeListener);
					}
				}
			}
		});
	}

	private void fadeOutWallpaper() {
		wallpaper.getView().fadeOutHost.fadeOut(fadeOutCallback);
	}

	private void onFadeOutFinished(boolean completed) {
		scheduleLocationSelect();
	}

    @SuppressWarnings("Convert2Lambda")
	private void scheduleLocationSelect() {
		if (disposed) return;
		WaitScreenController host = stageController.getWaitScreen();
		host.startSignal.add(stageListener);
		host.finishSignal.add(updateListener);
		host.start();

		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		WallpaperController self = this;
		SystemContext.getInstance().taskRunner.addTicker(() -> self.bindLocation(locationManager, "#home"));
	}

	/**
	 * The id is resolved before looking up its LocationInfo, so an alias such as "#home" finds the
	 * concrete entry. The paused state is captured now and passed to the stage ticker, so sleep
	 * follows the state at binding time.
	 */
	private Unit bindLocation(LocationManager locationManager, String locationId) {
		if (disposed) return null;
		String tmp = locationManager.resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(tmp);
		info.onChange.add(locationInfoListener);
		this.locationInfo = info;
		locationManager.onChange.add(locationManagerListener);
		wallpaper.getModel().getLocation().onChange.add(homeChangeListener);
		Moment moment = wallpaper.getModel().getMomentModel().moment;
		LocationMomentState sharedState = YoHost.getInstance().getLocationMomentState();
		if (sharedState != null) {
			sharedState.setLocation(locationId, moment);
		}
		this.started = true;
		boolean paused = wallpaper.isPaused();
        WallpaperController self = this;
		wallpaper.getStage().addTicker(() -> self.onStartSleep(paused));
		return null;
	}

    @SuppressWarnings("UnusedReturnValue")
	private Unit onStartSleep(final boolean mainPaused) {
		if (disposed) return null;
		applyRenderSettings();
		YoStageController sc = wallpaper.getStageController();
		if (mainPaused) {
			DebugLog.logDebug("onStart(), before requestSleep() because mainPaused");
			sc.requestSleep2();
		}
		return null;
	}

	/**
	 * Deactivates parallax and mutes sound, since applyDimming sees the paused engine, then
	 * schedules sleep on the stage. The random listener is removed so random landscape changes are
	 * not followed while paused.
	 */
	public void pause() {
		if (!started) return;
		sleepLock.setActive(false);
		applyDimming();
        WallpaperController self = this;
		wallpaper.getStage().addTicker(() -> self.onPauseSleep());
		RandomLandscapeManager rlm = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
		if (rlm.changeSignal.contains(randomChangeListener)) {
			rlm.changeSignal.remove(randomChangeListener);
		}
	}

    @SuppressWarnings("UnusedReturnValue")
	private Unit onPauseSleep() {
		if (disposed) return null;
		applyRenderSettings();
		YoStageController stageController = wallpaper.getStageController();
        if (debug) {
            DebugLog.logDebug("onPause() before requestSleep()");
        }
		stageController.requestSleep2();
		return null;
	}

	/**
	 * Parallax is reactivated only in dynamic mode; volume is restored and the target re-resolved
	 * before sleep is released on the next frame.
	 */
	public void resume() {
		if (!started) return;
		sleepLock.setActive(WallpaperSettings.isDynamic());
		applyDimming();
		resolveCurrentLocationAndLandscape(false);
        WallpaperController self = this;
		wallpaper.getStage().postNextFrame(() -> self.onResumeSleep());
	}

	private Unit onResumeSleep() {
		if (disposed) return null;
		applyRenderSettings();
		YoStageController stageController = wallpaper.getStageController();
        if (debug) {
            DebugLog.logDebug("onResume() before releaseSleep()");
        }
		stageController.releaseSleep2();
		if (!landscapeSet) {
		}
		return null;
	}

	/**
	 * Ids starting with "#" are placeholders that must be resolved before reaching here, so they
	 * throw after the id is recorded as a crash key. The call returns if the pending task, or else
	 * the current landscape, already has this id, and waits while a location task runs.
	 */
	private void applyLandscapeId(String landscapeId) {
		StageHolder stageHolder = wallpaper.getView();
		Landscape landscape = stageHolder.stageHost.getStage().getLandscape();
		
		if (landscapeId.startsWith("#")) {
            com.crashlytics.android.Crashlytics.setString("landscapeId", landscapeId);
			throw new IllegalArgumentException("unexpected landscape id");
		}
		
		String currentId = landscape.info.getId();
		if (Utils.areEqual(landscapeSelectTask != null ? landscapeSelectTask.getLandscapeId() : currentId, landscapeId)) {
			return;
		}
		if (locationSelectTask != null) {
			// once the task is done we will end up here again
			return;
		}
		selectLandscape(landscapeId, false);
	}

	/**
	 * Reloads parallax shift and volume, re-resolves the target, then invalidates the view on the
	 * next frame.
	 */
	private void scheduleRefresh() {
		sleepLock.setShift(WallpaperSettings.getShiftJson(false));
		applyDimming();
		resolveCurrentLocationAndLandscape(false);
        WallpaperController self = this;
		wallpaper.getStage().postNextFrame(() -> self.onInvalidate());
	}

	@SuppressWarnings("UnusedReturnValue")
	private Unit onInvalidate() {
		if (disposed) return null;
		wallpaper.getView().stageHost.invalidate();
		wallpaper.getModel().applyShowWeather();
        updateAnimationMode();
		return null;
	}

	/**
	 * A paused engine always gets volume 0, whatever the settings say.
	 */
	public void applyDimming() {
		float volume = WallpaperSettings.getVolume();
		if (wallpaper.isPaused()) {
            volume = 0;
        }
		wallpaper.getSoundManager().setVolume(volume);
	}

	/**
	 * A user-selected landscape wins over the one tied to the location. "#random" subscribes the
	 * random listener and calls seeCurrent only while not paused; any other id unsubscribes it.
	 * The placeholder is resolved here and selection runs on the stage ticker; newLocation is
	 * passed on to the wait screen when a location task starts.
	 */
	private void resolveCurrentLocationAndLandscape (boolean newLocation) {
		String locationId = this.locationId;
		if (locationId == null) {
            locationId = "#home";
        }
		if (locationId == null) {
            DebugLog.logSevere("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
			return;
		}
		RandomLandscapeSettings rs = YoHost.getInstance().getRandomLandscapeSettings();
		String userId = WallpaperSettings.getSelectedLandscapeId();
		if (userId == null) {
            userId = rs.findLandscapeIdForLocation(locationId);
        }
		RandomLandscapeManager rlm = rs.getRandom();
		boolean isListening = rlm.changeSignal.contains(randomChangeListener);
		if ("#random".equals(userId) && !wallpaper.isPaused()) {
			if (!isListening) {
				rlm.changeSignal.add(randomChangeListener);
			}
			rlm.seeCurrent();
		}
		else {
			if (isListening) {
				rlm.changeSignal.remove(randomChangeListener);
			}
		}
		final String landscapeId = rs.resolveRandomPlaceholder(userId);
        final String targetLocationId = locationId;
		wallpaper.getStage().addTicker(new RsRunnable() {
			@Override
			public void run() {
				if (disposed) return;
				selectResolvedLocation(targetLocationId, landscapeId, newLocation);
			}
		});
	}

	private void selectResolvedLocation (String locationId, String landscapeId, boolean newLocation) {
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		String currentLocationId = wallpaper.getModel().getLocation().getId();
		// A location mismatch wins: the pending task's abstract id is resolved before comparing,
		// and then a location selection replaces any landscape work.
		if (!Utils.areEqual(locationSelectTask != null ? locationManager.resolveId(locationSelectTask.getLocationAbstractId()) : currentLocationId, locationId)) {
			atomicSelectLocation(locationId, newLocation);
			return;
		}
		String currentLandscapeId = wallpaper.getView().stageHost.getStage().getLandscape().info.getId();
		// Landscape ids are normalized on both sides before comparing, so differently written
		// forms of one id do not restart selection.
		if (Utils.areEqual(LandscapeInfo.normalizeId(landscapeSelectTask != null ? landscapeSelectTask.getLandscapeId() : currentLandscapeId), LandscapeInfo.normalizeId(landscapeId))) {
			return;
		}
		if (locationSelectTask != null) {
			// once the task is done we will end up here again
			return;
		}
		selectLandscape(landscapeId, false);
	}
	
	/**
	 * Acts only when the dynamic setting changed: dynamic releases stage sleep, static requests it
	 * and subscribes the background updater instead.
	 */
	private void updateAnimationMode () {
		boolean dynamic = WallpaperSettings.isDynamic();
		if (animationMode == dynamic) return;
		animationMode = dynamic;
		YoStageController sc = wallpaper.getStageController();
		if (dynamic) {
            DebugLog.logDebug("updateAnimationMode() before releaseSleep()");
			sc.releaseSleep2();
		}
		else {
            DebugLog.logDebug("updateAnimationMode() before requestSleep()");
			sc.requestSleep2();
		}
		animationController.setSubscribed(!dynamic);
		applyRenderSettings();
	}

	/**
	 * Flushes deferred work, pushes the animation mode to the engine and requests a redraw.
	 */
	private void applyRenderSettings() {
		ControllerRegistry.getCurrent().getDeferrer().requestFlush();
		wallpaper.setAnimationMode(animationMode ? 1 : 0);
		wallpaper.requestRedraw();
	}

	/**
	 * Moves the LocationInfo listener to the new location's entry. For "#home" the user's selected
	 * landscape overrides the location's own. The new task is shown on the wait screen before any
	 * previous task is cancelled and replaced, and the finish listener is attached after that.
	 */
	public void atomicSelectLocation (String locationId, boolean newLocation) {
		if (locationId == null) {
            DebugLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (locationSelectTask != null) {
            DebugLog.logSevere("WallpaperController.atomicSelectLocation() " + "SelectLocationTask is running, locationId=" + locationId);
		}
		if (locationInfo != null) {
			locationInfo.onChange.remove(locationInfoListener);
		}
		String tmp = YoHost.getInstance().getModel().getLocationManager().resolveId(locationId);
		locationInfo = LocationInfoCollection.geti().get(tmp);
		locationInfo.onChange.add(locationInfoListener);
		
		StageHolder stageHolder = wallpaper.getView();
		SelectLocationTask task = new SelectLocationTask(stageHolder.stageHost.getStage(), locationId);
		if ("#home".equals(locationId)) {
            task.setLandscapeIdOverride(WallpaperSettings.getSelectedLandscapeId());
        }
		
		stageController.getWaitScreen().showTask(task, newLocation);
		if (locationSelectTask != null) {
			locationSelectTask.cancel();
		}
		locationSelectTask = task;
		task.onFinishCallback = new SelectTaskFinishListener();
	}

    @SuppressWarnings("UnusedReturnValue")
	public void selectLandscape (String landscapeId, boolean blocking) {
		if (this.landscapeSelectTask != null) {
			this.landscapeSelectTask.cancel();
		}

		YoStage stage = wallpaper.getView().stageHost.getStage();
		this.landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
		YoStageLandscapeSelectTask task = this.landscapeSelectTask;
        WallpaperController self = this;
		task.onFinishCallback = e_ -> self.onLandscapeSelectFinished(e_);
		task.start();
		if (this.landscapeSelectTask == null) {
			return;
		}
		this.stageController.getWaitScreen().showTask(landscapeSelectTask, blocking);
	}

    @SuppressWarnings({"UnusedParameters", "unusedParameters"})
	private void onLandscapeSelectFinished(AsyncTask2 e) {
		this.landscapeSelectTask.dispose();
		this.landscapeSelectTask = null;
	}

	public StageSizeController getStageController() {
		return stageController;
	}

	public Wallpaper.Engine getWallpaper() {
		return wallpaper;
	}

	public ParallaxSource getSleepLock() {
		return sleepLock;
	}

	private static void noOp (Event event) {

	}

	/**
	 * On success, flushes the stage and re-resolves with newLocation true on the task runner,
	 * which applies any landscape change deferred while the location loaded. Cancelled or failed
	 * tasks stop after the field is cleared.
	 */
	class SelectTaskFinishListener implements Task2.OnFinishCallback {
		@Override
		public void onFinish(AsyncTask2 task) {
			SelectLocationTask locationSelectTask = (SelectLocationTask) task.getTargetTask();
			// Only clear the field when it still refers to this task; a newer task started by
			// atomicSelectLocation must stay tracked.
			if (locationSelectTask == WallpaperController.this.locationSelectTask) {
				WallpaperController.this.locationSelectTask = null;
			}
			if (locationSelectTask.isCancelled() || locationSelectTask.getError() != null) {
				return;
			}
			Controller stage = WallpaperController.this.wallpaper.getStage();
			stage.getDeferrer().requestFlush();
			SystemContext.getInstance().taskRunner.addTicker(new RsRunnable() {
				@Override
				public void run() {
					if (disposed) return;
					resolveCurrentLocationAndLandscape(true);
				}
			});
		}
	}
}
