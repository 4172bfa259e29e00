/*
 * Tracks a single touch through the control's motion signal. A down records the start; moves
 * compute a velocity and, once past the slop, drag the position clamped to the state range; an up
 * or cancel picks the next state and animates there. The drag and one lazily created 300 ms
 * animator both drive the same position field, and update() yields to whichever of them is active.
 */
package rs.lib.gl.control;

import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.animation.PropertyAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.texture.RsMotionEvent;

/**
 * Drags a control along one axis between a number of resting states. State 0 rests at minOffset
 * and the last state at -maxOffset, the others evenly between. The controller only computes the
 * position; its listeners move the control: onStart when a drag begins (a DragEvent), onMove
 * whenever the position changes, onFinish when the position has come to rest after a drag or
 * animateTo().
 * <p>
 * A drag starts once the touch has moved 8 dp along the axis. On release the control goes to
 * the next state in the direction of the drag when it was dragged more than snapOffset from its
 * state, or, with inertia, when it was flung that way; otherwise it goes back.
 */
public class SlideController {
	private static final float SLOP_DP = 8;
	/** dp per millisecond */
	private static final float FLING_VELOCITY = 0.5f;

	public Signal<Event> onStart = new Signal<>();
	public Signal<Event> onMove = new Signal<>();
	public Signal<Event> onFinish = new Signal<>();
	public boolean inertia = true;
	private boolean vertical = false;
	private int state = 0;
	private int stateCount = 2;
	private float minOffset = 0;
	private float maxOffset = 0;
	private float snapOffset = 0;
	private float position = 0;
	private Control control;
	private boolean pressed;
	private boolean dragging;
	private boolean reverse;
	private float downCoordinate;
	private float startPosition;
	private float lastCoordinate;
	private long lastTime;
	private float velocity;
	/**
	 * The state an animation started from. It differs from state only while a release animation
	 * heads to a new state, and that difference is how a new drag knows to set reverse.
	 */
	private int animationStartState;
	private PropertyAnimator animator;
	private final EventListener<Event> motionListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			onMotion((RsMotionEvent) e);
		}
	};

	public void setDirection(String value) {
		vertical = "vertical".equals(value);
	}

	/**
	 * The mode is the state the control rests in until it is dragged.
	 */
	public void setMode(int value) {
		state = value;
	}

	public void setState(int value) {
		state = value;
	}

	public int getState() {
		return state;
	}

	public void setStateCount(int value) {
		stateCount = Math.max(1, value);
	}

	public void setMinOffset(float value) {
		minOffset = value;
	}

	public void setMaxOffset(float value) {
		maxOffset = value;
	}

	public float getMaxOffset() {
		return maxOffset;
	}

	public void setSnapOffset(float value) {
		snapOffset = value;
	}

	public float getPosition() {
		return position;
	}

	public void setPosition(float value) {
		position = value;
		onMove.dispatch(null);
	}

	public void attach(Control control) {
		// A controller follows one control at a time, so attaching first removes its listener from
		// the previous control.
		if (this.control != null) detach();
		this.control = control;
		control.getOnMotion().add(motionListener);
	}

	public void detach() {
		if (control == null) return;
		control.getOnMotion().remove(motionListener);
		control = null;
		pressed = false;
		dragging = false;
	}

	/**
	 * Puts the position at the current state's place, for example after maxOffset changed.
	 */
	public void update() {
		if (dragging || animator != null && animator.isRunning()) return;
		setPosition(statePosition(state));
	}

	public void animateTo(float target) {
		if (animator == null) {
			animator = PropertyAnimator.create(this, "position");
			animator.setDuration(300);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addListener(new AnimationListener() {
				@Override
				public void onAnimationEnd(Animation2 animation) {
					// dragging is already true when a drag cancels the animation, so an end
					// reported at that moment does not dispatch onFinish.
					if (animation.isRunning() || dragging) return;
					onFinish.dispatch(null);
				}
			});
		}
		// A direct call marks the animation as starting from the current state; a release
		// overwrites this with the state it left.
		animationStartState = state;
		animator.setFloatValues(target);
		animator.start();
	}

	private float statePosition(int index) {
		if (stateCount == 1) return minOffset;
		// States are spread evenly from minOffset down to -maxOffset: minOffset 0, maxOffset 300
		// and three states give 0, -150 and -300.
		return minOffset - index * (maxOffset + minOffset) / (stateCount - 1);
	}

	private void onMotion(RsMotionEvent e) {
		float coordinate = vertical ? e.getStageY() : e.getStageX();
		long time = e.getMotionEvent().getEventTime();
		if (e.isDown()) {
			pressed = true;
			dragging = false;
			downCoordinate = coordinate;
			lastCoordinate = coordinate;
			lastTime = time;
			velocity = 0;
			return;
		}
		if (!pressed) return;
		if (e.isMove()) {
			// Velocity is in pixels per millisecond between the last two samples. It is skipped
			// when time has not advanced, which avoids dividing by zero.
			if (time > lastTime) velocity = (coordinate - lastCoordinate) / (time - lastTime);
			lastCoordinate = coordinate;
			lastTime = time;
			if (!dragging) {
				float slop = SLOP_DP * control.getStage().getResourceManager().getScaleFactor();
				if (Math.abs(coordinate - downCoordinate) < slop) return;
				dragging = true;
				// The drag takes over from a running animation, from where it is.
				reverse = animator != null && animator.isRunning() && animationStartState != state;
				if (animator != null && animator.isRunning()) animator.cancel();
				startPosition = position;
				// The start coordinate moves to where the slop was crossed, so the control does
				// not jump by the slop distance.
				downCoordinate = coordinate;
				onStart.dispatch(new DragEvent(reverse));
			}
			e.consumed = true;
			float p = startPosition + coordinate - downCoordinate;
			// Clamped to the range of the states: never above minOffset and never below
			// -maxOffset.
			setPosition(Math.max(-maxOffset, Math.min(minOffset, p)));
			return;
		}
		if (!e.isUp()) return;
		pressed = false;
		if (!dragging) return;
		dragging = false;
		e.consumed = true;
		// A cancelled gesture always returns to the state it came from.
		boolean cancelled = e.getMotionEvent().getActionMasked() == MotionEvent.ACTION_CANCEL;
		float delta = position - statePosition(state);
		int next = state;
		if (!cancelled) {
			boolean far = Math.abs(delta) > snapOffset;
			// Dividing by the scale factor turns the velocity into dp per millisecond before
			// comparing it.
			boolean flung = inertia && Math.abs(velocity) / control.getStage().getResourceManager().getScaleFactor() > FLING_VELOCITY;
			// With snapOffset 80, state 0 at 0 and no fling, a release at -100 gives delta -100,
			// which is far enough, so next is state 1; a release at -50 stays at state 0. When
			// flung, the sign of the velocity picks the direction instead of the distance.
			float direction = flung ? velocity : delta;
			// Positions fall as the state number grows.
			if ((far || flung) && direction != 0) next = direction < 0 ? state + 1 : state - 1;
			next = Math.max(0, Math.min(stateCount - 1, next));
		}
		int previous = state;
		state = next;
		animateTo(statePosition(next));
		// Set after animateTo, which records the new state, so a drag that catches this animation
		// sees it leaving previous and sets reverse.
		animationStartState = previous;
	}
}
