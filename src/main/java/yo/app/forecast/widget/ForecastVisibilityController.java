package yo.app.forecast.widget;

import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import yo.app.AppCore;

/**
 * Tracks app pause and resume and keeps the deferred call pending while not visible.
 */
public class ForecastVisibilityController extends LandscapePanel {
	private boolean visible;
	private AppCore app;
	private EventListener pausedListener = (EventListener<Event>) e -> onPausedEvent(e);
	private EventListener resumedListener = (EventListener<Event>) e -> onResumedEvent(e);

	public ForecastVisibilityController(AppCore app) {
		super(app.getView().hud.stage);
		visible = true;
		this.app = app;
	}

	@Override
	public void doDispose () {
		super.doDispose();
		
		// Cleared on the task runner so it runs after any queued stage tasks that still read
		// app.
		SystemContext.getInstance().taskRunner.post(() -> clearStage());
	}
	
	private kotlin.Unit clearStage() {
		app = null;
		return null;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		// Deferred to the task runner; the task skips the work if disposal already cleared app.
		SystemContext.getInstance().taskRunner.post(() -> onStageAddedTask());
	}
	
	private kotlin.Unit onStageAddedTask() {
		if (app == null) {
			return null;
		}
		
		app.onPaused.add(pausedListener);
		app.onResumed.add(resumedListener);
		updateVisibility();
		
		return null;
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		SystemContext.getInstance().taskRunner.post(() -> onStageRemovedTask());
	}
	
	/**
	 * Unsubscribes from pause and resume; assumes app is still set when this runs.
	 */
	private kotlin.Unit onStageRemovedTask() {
		app.onPaused.remove(pausedListener);
		app.onResumed.remove(resumedListener);

		return null;
	}

	private void onPausedEvent(Event e) {
		updateVisibility();
	}

	private void onResumedEvent(Event e) {
		updateVisibility();
	}

	private void updateVisibility() {
		// Pause state is read now and handed to the GL thread, so the thread applies the value
		// seen at event time.
		boolean paused = app.isPaused();
		app.getThreadController().post(() -> onVisibleTask(paused));
	}
	
	private kotlin.Unit onVisibleTask(boolean paused) {
		applyPaused(paused);
		return null;
	}

	private void applyPaused(boolean paused) {
		// Only changes and refreshes the view when the flag actually flips.
		if (visible == !paused) return;
		visible = !paused;
		updateView();
	}

	private void updateView() {
		deferredCall.setEnabled(visible);
		if (visible && deferredCall.isPending()) deferredCall.scheduleRetry();
	}
}
