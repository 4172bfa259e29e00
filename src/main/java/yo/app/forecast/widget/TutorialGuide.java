/*
 * Runs a one-shot guide through TutorialController. start takes the controller's guide slot and
 * swaps its show callback for tapCallback; dispose restores showRunnable, pauses the controller
 * and frees the slot. finish disposes before running finishCallback, so the callback sees the
 * controller already restored. The running flag makes repeated finish or dispose calls do nothing.
 */
package yo.app.forecast.widget;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * Leads the user to the landscape button: while running, the button is highlighted and the title
 * is shown as a message; the next tap on the button ends the guide and runs the finish callback
 * instead of opening the organizer directly. stateSignal sends STATE_READY only when the guide
 * ends without the tap, because the highlight cannot be shown.
 */
public class TutorialGuide {
	public static final int STATE_DEFAULT = 0;
	public static final int STATE_READY = 1;
	/** landscapeType of the photo landscape guide. */
	public static final int LANDSCAPE_TYPE = 1;

	public final Signal<Event> stateSignal = new Signal<>();
	public int landscapeType = STATE_DEFAULT;

	private final TutorialController controller;
	private final Runnable finishCallback;
	private String title;
	private boolean running;

	private final Runnable tapCallback = () -> finish();

	public TutorialGuide(TutorialController controller, Runnable finishCallback) {
		this.controller = controller;
		this.finishCallback = finishCallback;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void start() {
		// Gives up when the container is hidden or another guide holds the controller; nothing
		// changes except the READY event.
		if (!controller.getContainer().isVisible() || controller.getGuideController() != null) {
			stateSignal.dispatch(new StateEvent(this, STATE_READY));
			return;
		}
		running = true;
		controller.setGuideController(this);
		controller.showCallback = tapCallback;
		controller.onResume();
		if (title != null) controller.getPanel().showMessage(title);
	}

	private void finish() {
		if (!running) return;
		dispose();
		finishCallback.run();
	}

	public void dispose() {
		if (!running) return;
		running = false;
		controller.showCallback = controller.showRunnable;
		controller.onPause();
		controller.setGuideController(null);
		// Listeners are removed once the guide ends, so they must be added again before any later
		// start.
		stateSignal.clear();
	}

	public static class StateEvent extends Event {
		public final TutorialGuide guide;
		public final int state;

		public StateEvent(TutorialGuide guide, int state) {
			super("state");
			this.guide = guide;
			this.state = state;
		}
	}
}
