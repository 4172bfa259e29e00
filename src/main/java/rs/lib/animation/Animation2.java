/*
 * start() records the start time, calls doStart() and the start listeners, applies fraction 0 and
 * posts the first frame. Each frame recomputes the fraction from the elapsed time and either
 * applies it and reposts, or calls finish(). The state shared by these steps is running and
 * startTime. Everything happens on one thread, and listener lists are copied before each round of
 * calls.
 */
package rs.lib.animation;

import android.animation.TimeInterpolator;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.core.deferred.Controller;
import rs.lib.util3.Platform;

/**
 * An animation of the engine: it runs on the thread of the controller it was made on and is
 * advanced about once a frame, by a callback it posts to that controller every 16 ms. Its time is
 * the engine's clock, the one the controllers and timers run by. Subclasses apply the eased fraction
 * in animateValue(). A cancel tells the listeners onAnimationCancel and then onAnimationEnd.
 */
public abstract class Animation2 {
	private static final long FRAME_DELAY = 16;

	public interface AnimationListener {
		void onAnimationStart(Animation2 animation);

		void onAnimationEnd(Animation2 animation);

		void onAnimationCancel(Animation2 animation);

		void onAnimationRepeat(Animation2 animation);
	}

	private final Controller controller;
	private final ArrayList<AnimationListener> listeners = new ArrayList<>();
	private long duration = 300;
	private TimeInterpolator interpolator;
	private boolean running;
	private long startTime;
	/**
	 * One stored callback object lets cancelPost() remove exactly the frame that was posted.
	 */
	private final Function0<Unit> frame = new Function0<Unit>() {
		@Override
		public Unit invoke() {
			onFrame();
			return Unit.INSTANCE;
		}
	};

	public Animation2() {
		// The controller is captured at construction, so the animation must be built on the thread
		// that will start it.
		controller = Platform.getCurrentContext();
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Null means linear.
	 */
	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	public void addListener(AnimationListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AnimationListener listener) {
		listeners.remove(listener);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Starts from the beginning; a running animation is restarted without cancel callbacks.
	 */
	public void start() {
		controller.checkThread();
		// Without this, a restart would leave the old frame chain running beside the new one.
		if (running) controller.cancelPost(frame);
		running = true;
		startTime = Platform.getTimeMillis();
		doStart();
		// Listeners are iterated over a copy, so they may add or remove listeners while being
		// called.
		ArrayList<AnimationListener> copy = new ArrayList<>(listeners);
		for (AnimationListener l : copy) l.onAnimationStart(this);
		animateValue(ease(0));
		// With a duration of 0 or less, the value jumps from ease(0) to ease(1) in this same call,
		// and no frame is ever posted.
		if (duration <= 0) {
			finish();
			return;
		}
		controller.postDelayed(frame, FRAME_DELAY);
	}

	/**
	 * Stops where it is: the value stays as the last frame left it.
	 */
	public void cancel() {
		if (!running) return;
		// running is cleared first, so a listener that calls start() again begins cleanly.
		running = false;
		controller.cancelPost(frame);
		ArrayList<AnimationListener> copy = new ArrayList<>(listeners);
		for (AnimationListener l : copy) l.onAnimationCancel(this);
		for (AnimationListener l : copy) l.onAnimationEnd(this);
	}

	private void onFrame() {
		// This guards against a frame that was already running when the animation was cancelled or
		// finished.
		if (!running) return;
		// With a duration of 300 and 150 ms elapsed, the fraction is 0.5. A late frame may compute
		// more than 1, which finish() replaces with exactly 1.
		float fraction = (float) (Platform.getTimeMillis() - startTime) / duration;
		if (fraction >= 1) {
			finish();
			return;
		}
		animateValue(ease(fraction));
		controller.postDelayed(frame, FRAME_DELAY);
	}

	private void finish() {
		animateValue(ease(1));
		// Cleared before the end listeners run, so they see isRunning() false and may restart.
		running = false;
		ArrayList<AnimationListener> copy = new ArrayList<>(listeners);
		for (AnimationListener l : copy) l.onAnimationEnd(this);
	}

	private float ease(float fraction) {
		return interpolator == null ? fraction : interpolator.getInterpolation(fraction);
	}

	/**
	 * Called before the first frame, to take the start values.
	 */
	protected void doStart() {
	}

	/**
	 * Applies the eased fraction, 0 at the start and 1 at the end.
	 */
	protected abstract void animateValue(float fraction);
}
