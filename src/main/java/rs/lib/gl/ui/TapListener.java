/*
 * Follows one touch gesture on an attached target through its motion events. A down records where
 * and when the gesture began, and a move past the slop drops it. An up that is close enough in
 * place and time, and whose action is not ACTION_CANCEL, calls the handler. The gesture lives in
 * down, downX, downY and downTime, and detach() resets it.
 */
package rs.lib.gl.ui;

import android.view.MotionEvent;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.RsMotionEvent;

/**
 * Tells a handler when its object is tapped: the touch goes down on it and comes up on it within
 * half a second, having moved less than 8 dp. attach() makes the object take touches. While not
 * enabled, taps are not reported.
 */
public class TapListener {
	private static final long MAX_TAP_MS = 500;
	private static final float SLOP_DP = 8;

	public interface Handler {
		void onTap(RsMotionEvent e);
	}

	public boolean enabled = true;
	private DisplayObjectContainer target;
	private Handler handler;
	private boolean down;
	private float downX, downY;
	private long downTime;
	private final EventListener<Event> motionListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			onMotion((RsMotionEvent) e);
		}
	};

	public void attach(DisplayObjectContainer target, Handler handler) {
		if (this.target != null) detach();
		this.target = target;
		this.handler = handler;
		target.setInteractive(true);
		target.getOnMotion().add(motionListener);
	}

	public void detach() {
		if (target == null) return;
		target.getOnMotion().remove(motionListener);
		target = null;
		handler = null;
		down = false;
	}

	private void onMotion(RsMotionEvent e) {
		if (e.isDown()) {
			down = true;
			downX = e.getStageX();
			downY = e.getStageY();
			downTime = e.getMotionEvent().getEventTime();
			return;
		}
		if (!down) return;
		// The slop is given in dp and scaled to pixels by the stage's scale factor, so with a
		// factor of 2 a tap may move 16 pixels. Squared distances are compared, which avoids a
		// square root.
		float slop = SLOP_DP;
		Stage stage = target.getStage();
		if (stage != null) slop *= stage.getResourceManager().getScaleFactor();
		MotionEvent m = e.getMotionEvent();
		float dx = e.getStageX() - downX;
		float dy = e.getStageY() - downY;
		boolean moved = dx * dx + dy * dy > slop * slop;
		if (e.isMove()) {
			// Once the finger has moved too far the gesture is dropped for good, even if it comes
			// back before the up.
			if (moved) down = false;
			return;
		}
		if (!e.isUp()) return;
		down = false;
		if (m.getActionMasked() == MotionEvent.ACTION_CANCEL) return;
		if (moved || m.getEventTime() - downTime > MAX_TAP_MS) return;
		if (!target.isHit() || !enabled) return;
		handler.onTap(e);
	}
}
