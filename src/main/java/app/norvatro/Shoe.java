/*
 * moveTo() is the only writer. Each move places the view, turns the distance since the last move
 * into a velocity in the ball's units, and derives the kick power from that velocity.
 * getVelocity() and getKickState() return live objects that the next move overwrites.
 */
package app.norvatro;

import rs.lib.display.Point2;
import rs.lib.texture.TexturedShape;

/**
 * The player's shoe: a circle of radius half the image width that follows the finger. Its velocity
 * is measured from the moves, in the ball's speed units, and an upward swing gives the kick its
 * power.
 */
public class Shoe {
	/** Distance of the pivot from the image top. */
	public float offset;
	public float radius;
	public boolean active = true;

	private final FootballGame game;
	private final TexturedShape view;
	private final Point2 velocity = new Point2();
	private final KickState kickState = new KickState();
	private long lastMoveTime;

	public Shoe(FootballGame game, TexturedShape view) {
		this.game = game;
		this.view = view;
		// Measured once here, so later changes to the view's width or scale do not change the
		// radius.
		radius = view.getWidth() / 2;
	}

	public TexturedShape getView() {
		return view;
	}

	public float getX() {
		return view.getX();
	}

	public float getY() {
		return view.getY();
	}

	public Point2 getVelocity() {
		return velocity;
	}

	public KickState getKickState() {
		return kickState;
	}

	public void moveTo(float x, float y) {
		long now = System.currentTimeMillis();
		float dtSec = (now - lastMoveTime) / 1000f;
		// The ball moves v * 200 * scale area units a second, so the same scale turns the shoe's
		// move into the ball's units. A first move, or one after a pause, has no speed.
		if (lastMoveTime == 0 || dtSec <= 0 || dtSec > 0.25f || game.scale == 0) {
			velocity.setXY(0, 0);
		} else {
			// With scale 1 and 0.05 s between moves, unit is 10, so a move of 20 pixels right
			// gives a sideways velocity of 2.
			float unit = 200 * game.scale * dtSec;
			velocity.setXY((x - view.getX()) / unit, (y - view.getY()) / unit);
		}
		lastMoveTime = now;
		// Upward speed 5 or more is a full kick; downward moves have none.
		kickState.power = Math.max(0, Math.min(1, -velocity.getY() / 5));
		view.setX(x);
		view.setY(y);
	}

	public static class KickState {
		private float power;

		public float getPower() {
			return power;
		}
	}
}
