/*
 * Animates one display object between its resting place and a spot just outside a host container,
 * moving x, y and alpha together over 400 ms. apply() compares the requested state with the
 * applied one and remembers the home position while the object is at rest. It then picks the exit
 * point with outside() and hands start and end values to start(), and the animation's
 * animateValue() interpolates between them. The end listener hides a fully faded object and
 * dispatches finished.
 */
package rs.lib.gl.ui;

import android.view.animation.AccelerateDecelerateInterpolator;

import rs.lib.animation.Animation2;
import rs.lib.animation.AnimationListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.gl.util.DisplayUtil;
import rs.lib.signal.Signal;

/**
 * Brings a display object in and takes it out of the host it is attached to. State 1 shows it:
 * it slides back to its place while fading in. State 2 hides it: it slides out over the nearest
 * edge of the host while fading out, and ends hidden. The first show comes in from outside.
 * apply() starts the move to the current state; finished is dispatched when a move ends.
 */
public class Tween {
	public static final int STATE_SHOWN = 1;
	public static final int STATE_HIDDEN = 2;
	private static final long DURATION = 400;

	public Signal<Event> finished = new Signal<>();
	private final DisplayObject target;
	private DisplayObjectContainer host;
	/**
	 * 0 means no state has been applied yet, which apply() treats as the first run.
	 */
	private int state = 0;
	private int appliedState = 0;
	private float homeX;
	private float homeY;
	private float fromX, fromY, fromAlpha;
	private float toX, toY, toAlpha;
	private final Point2 tempPoint = new Point2();
	private final Animation2 animation = new Animation2() {
		@Override
		protected void animateValue(float f) {
			// A plain linear mix of the captured values by the interpolated fraction f: going from
			// alpha 0 to 1, f = 0.5 gives alpha 0.5.
			target.setX(fromX + (toX - fromX) * f);
			target.setY(fromY + (toY - fromY) * f);
			target.setAlpha(fromAlpha + (toAlpha - fromAlpha) * f);
		}
	};

	public Tween(DisplayObject target) {
		this.target = target;
		animation.setDuration(DURATION);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.addListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation2 a) {
				// Only an animation that has stopped hides the object or signals. A hide cut short
				// leaves alpha above 0, so the object stays visible.
				if (a.isRunning()) return;
				if (appliedState == STATE_HIDDEN && target.getAlpha() == 0) target.setVisible(false);
				finished.dispatch(null);
			}
		});
	}

	public void attach(DisplayObjectContainer host) {
		this.host = host;
	}

	public void setState(int value) {
		state = value;
	}

	public boolean isActive() {
		return animation.isRunning();
	}

	/**
	 * Stops the animation where it is.
	 */
	public void cancel() {
		animation.cancel();
	}

	public void apply() {
		if (state == appliedState) return;
		boolean first = appliedState == 0;
		// The place is taken while the object rests where it belongs.
		if (appliedState == STATE_SHOWN && !animation.isRunning() || first) {
			homeX = target.getX();
			homeY = target.getY();
		}
		// For example, an object shown at rest at (100, 50) records home (100, 50) on a hide and
		// slides out. A show requested halfway keeps that home, because appliedState is then
		// hidden, and slides back to (100, 50) from wherever the object is.
		appliedState = state;
		float[] out = outside();
		if (state == STATE_SHOWN) {
			if (first) {
				target.setX(out[0]);
				target.setY(out[1]);
				target.setAlpha(0);
			}
			target.setVisible(true);
			start(homeX, homeY, 1);
		} else if (state == STATE_HIDDEN) {
			start(out[0], out[1], 0);
		}
	}

	private void start(float x, float y, float alpha) {
		// Starting from the current values, not from home or from outside, lets a reversal
		// mid-move continue without a jump.
		fromX = target.getX();
		fromY = target.getY();
		fromAlpha = target.getAlpha();
		toX = x;
		toY = y;
		toAlpha = alpha;
		animation.start();
	}

	/**
	 * The home position moved across the nearest edge of the host, just far enough to leave it.
	 * Without a host the object stays in place and only fades.
	 */
	private float[] outside() {
		if (host == null || target.parent == null) return new float[]{homeX, homeY};
		float w = DisplayUtil.INSTANCE.getWidth(target);
		float h = DisplayUtil.INSTANCE.getHeight(target);
		// The home point is taken from the parent's coordinates into the host's, where the edge
		// distances are measured. The chosen distance is then added to home in the parent's
		// coordinates.
		tempPoint.setXY(homeX, homeY);
		target.parent.localToGlobal(tempPoint, tempPoint);
		host.globalToLocal(tempPoint, tempPoint);
		float left = tempPoint.getX();
		float top = tempPoint.getY();
		float hostWidth = DisplayUtil.INSTANCE.getWidth(host);
		float hostHeight = DisplayUtil.INSTANCE.getHeight(host);
		// Each distance is how far the object must travel to clear that edge. Take a host of 800 ×
		// 600 and an object of 100 × 50 at (50, 300): left is 150, right 750, top 350 and bottom
		// 300, so the object leaves to the left by 150. On equal distances the checks below prefer
		// left, then right, then top.
		float toLeft = left + w;
		float toRight = hostWidth - left;
		float toTop = top + h;
		float toBottom = hostHeight - top;
		float min = Math.min(Math.min(toLeft, toRight), Math.min(toTop, toBottom));
		if (min == toLeft) return new float[]{homeX - toLeft, homeY};
		if (min == toRight) return new float[]{homeX + toRight, homeY};
		if (min == toTop) return new float[]{homeX, homeY - toTop};
		return new float[]{homeX, homeY + toBottom};
	}
}
