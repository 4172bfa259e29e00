/*
 * Base lifecycle for a guide. start() registers listeners on the main activity, the sleep
 * controller, the surface view's touch events and the app's native-window signals. finish()
 * removes those same listeners, runs onFinish, dispatches finishedSignal and disposes, so start
 * must come before finish. While running, every listened event recomputes one paused flag, and
 * onPaused or onResumed fire only when that flag flips. Touches go to onViewTouch.
 */
package yo.activity.guide;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;
import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.AppCore;
import yo.app.controller.AppViewController;

/** Guides lead the user through important options. */
public class Guide {
	/**
	 * True from start() until finish(). dispose() uses it to decide whether a cancel is needed,
	 * and isFinished() returns its negation.
	 */
	protected boolean isRunning;
	/**
	 * Set only by cancel(), just before finish runs, so finishedSignal listeners can tell a
	 * cancelled guide from a completed one.
	 */
	protected boolean cancelled;
	/**
	 * Set by the first dispose() call, so later calls return early; posted tasks check it to skip
	 * work after disposal.
	 */
	protected boolean disposing;
	private EventListener pauseListener = (EventListener<Event>) (event) -> {onPauseEvent(event);};
	private EventListener resumeListener = (EventListener<Event>) (event) -> {onResumeEvent(event);};
	private EventListener stateListener = (EventListener<Event>) (event) -> {onStateEvent(event);};
	private EventListener appStateListener = (EventListener<Event>) (event) -> {onAppStateEvent(event);};
	private EventListener settingsListener = (EventListener<Event>) (event) -> {onSettingsEvent(event);};
	private EventListener touchListener = (EventListener<Event>) (event) -> {onTouchEvent(event);};
	public Signal<Event> finishedSignal = new Signal<Event>();
	/**
	 * Cached result of computePaused(). updatePausedState compares against it so the hooks fire
	 * only on a change.
	 */
	protected boolean paused = false;
	protected final GuideController controller; 

	public Guide(GuideController controller) {
		this.controller = controller;
	}
	
	/**
	 * A running guide is cancelled first, which goes through finish() and its own dispose() call.
	 * That nested call returns at once because disposing is already true, so onDispose runs
	 * exactly once.
	 */
	public final void dispose() {
		if (disposing) {
			return;
		}
		disposing = true;
		if (isRunning) {
			cancel();
		}
		this.onDispose();
	}
	
	protected void onDispose() {
		//override me
	}
	
	public final void start() {
		AppViewController viewController = this.getApp().getSleepController();
		this.isRunning = true;
		this.getMainActivity().pauseEvents.add(this.pauseListener);
		this.getMainActivity().resumeEvents.add(this.resumeListener);
		this.getMainController().getMainController().getView().surfaceView.touchEvents.add(this.touchListener);
		viewController.wakeEvent.add(this.stateListener);
		this.getApp().onNativeWindowOpened.add(this.appStateListener);
		this.getApp().onNativeWindowClosed.add(this.settingsListener);
		// Sets the initial state without calling onPaused or onResumed, so onStart must read
		// paused itself.
		this.paused = computePaused();
		this.onStart();
	}
	
	protected void onStart() {
		//override me
	}
	
	public void finish() {
		AppCore app = this.getApp();
		// With no app the method logs and returns before removing any listener or dispatching
		// finishedSignal.
		if (app == null) {
			Crashlytics.logException(new IllegalStateException("app is null, skipped"));
			return;
		}
		AppViewController viewController = app.getSleepController();
		// Cleared before dispose() below, so that dispose does not call cancel() and re-enter
		// finish().
		this.isRunning = false;
		this.getMainActivity().pauseEvents.remove(this.pauseListener);
		this.getMainActivity().resumeEvents.remove(this.resumeListener);
		this.getMainController().getMainController().getView().surfaceView.touchEvents.remove(this.touchListener);
		viewController.wakeEvent.remove(this.stateListener);
		this.getApp().onNativeWindowOpened.remove(this.appStateListener);
		this.getApp().onNativeWindowClosed.remove(this.settingsListener);
		this.onFinish();
		// Listeners run after onFinish and before dispose. A listener that calls dispose() itself
		// makes the final call below return early.
		this.finishedSignal.dispatch(null);
		this.dispose();
	}
	
	public void cancel() {
		this.cancelled = true;
		this.finish();
	}
	
	protected void onFinish() {
		//override me
	}
	
	protected void onPaused() {
		//override me
	}
	
	protected void onResumed() {
		//override me
	}
	
	protected void onViewTouch() {
		//override me
	}
	
	private void onPauseEvent(Event e) {
		updatePausedState();
	}
	
	private void onResumeEvent(Event e) {
		updatePausedState();
	}
	
	private void onStateEvent(Event e) {
		updatePausedState();
	}
	
	private void onAppStateEvent(Event e) {
		updatePausedState();
	}
	
	private void onSettingsEvent(Event e) {
		updatePausedState();
	}
	
	private void onTouchEvent(Event e) {
		this.onViewTouch();
	}
	
	private void updatePausedState() {
		boolean paused = computePaused();
		// Example: the activity resumes while a native window is still open. computePaused stays
		// true, equal to the cached value, so no hook fires.
		if (this.paused == paused) {
			return;
		}
		this.paused = paused;
		if (this.paused) {
			this.onPaused();
		}
		else {
			this.onResumed();
		}
	}
	
	private boolean computePaused() {
		AppViewController viewController = this.getApp().getSleepController();
		// Paused when any of three holds: the activity is paused, the sleep controller has a game,
		// or a native window is open.
		boolean paused = this.getMainActivity().isPaused() || viewController.hasGame() || this.getApp().hasNativeWindowOpen();
		return paused;
	}
	
	protected MainFragment getMainController() {
		return this.controller.getActivityController();
	}
	
	protected MainActivity getMainActivity() {
		return this.getMainController().getMainActivity();
	}
	
	protected AppCore getApp() {
		return this.getMainController().getMainController();
	}
	
	protected boolean isHostReady() {
		return this.getMainController().isPaused();
	}
	
	public boolean isFinished() {
		return !isRunning;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}
	
	/**
	 * Defers finish() to the task runner. onGlFinish drops it if the guide was disposed in the
	 * meantime or the app is gone.
	 */
	protected void scheduleFinish() {
		SystemContext.getInstance().taskRunner.post(() -> {return onGlFinish();});
	}
	
	private Unit onGlFinish() {
		if (this.disposing) {
			return null;
		}
		AppCore app = this.getApp();
		if (app == null) {
			DebugLog.analyticsAssert2("Guide.glFinish(), app is null, skipped", "this=" + this);
			return null;
		}
		this.finish();
		return null;
	}
}
