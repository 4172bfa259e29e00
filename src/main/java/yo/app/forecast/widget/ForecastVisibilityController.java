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
	private AppCore stage2;
	private EventListener snoozeListener = (EventListener<Event>) e -> onDismissEvent(e);
	private EventListener dismissListener = (EventListener<Event>) e -> onLandscapeChangedEvent(e);

	public ForecastVisibilityController(AppCore stage) {
		super(stage.getView().hud.stage);
		visible = true;
		this.stage2 = stage;
	}

	@Override
	public void doDispose () {
		super.doDispose();
		
		// Cleared on the task runner so it runs after any queued stage tasks that still read
		// stage2.
		SystemContext.getInstance().taskRunner.post(() -> clearStage());
	}
	
	private kotlin.Unit clearStage() {
		stage2 = null;
		return null;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		// Deferred to the task runner; the task skips the work if disposal already cleared stage2.
		SystemContext.getInstance().taskRunner.post(() -> onStageAddedTask());
	}
	
	private kotlin.Unit onStageAddedTask() {
		if (stage2 == null) {
			return null;
		}
		
		stage2.onPaused.add(snoozeListener);
		stage2.onResumed.add(dismissListener);
		updateReceiverRegistration();
		
		return null;
	}

	@Override
	protected void doStageRemoved() {
		super.doStageRemoved();
		SystemContext.getInstance().taskRunner.post(() -> retryAfterConnect());
	}
	
	/**
	 * Unsubscribes from pause and resume; assumes stage2 is still set when this runs.
	 */
	private kotlin.Unit retryAfterConnect() {
		stage2.onPaused.remove(snoozeListener);
		stage2.onResumed.remove(dismissListener);

		return null;
	}

	private void onDismissEvent(Event e) {
		updateReceiverRegistration();
	}

	private void onLandscapeChangedEvent(Event e) {
		updateReceiverRegistration();
	}

	private void updateReceiverRegistration() {
		// Pause state is read now and handed to the GL thread, so the thread applies the value
		// seen at event time.
		boolean paused = stage2.isPaused();
		stage2.getThreadController().post(() -> onVisibleTask(paused));
	}
	
	private kotlin.Unit onVisibleTask(boolean paused) {
		retryLoading(paused);
		return null;
	}

	private void retryLoading(boolean paused) {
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
