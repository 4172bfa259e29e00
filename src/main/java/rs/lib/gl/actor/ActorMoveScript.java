/*
 * Drives the sprite's world x from doTick, with the sign of the sprite's own xSpeed giving the
 * direction, and updates its visibility against the land bounds on every tick.
 */
package rs.lib.gl.actor;

import rs.lib.gl.sprite.Sprite;
import rs.lib.script.Script;

/**
 * Moves a sprite along x by its own xSpeed (pixels per second; dt is in milliseconds) until it
 * passes endX going right or startX going left, then finishes. When landWidth is given, the
 * sprite is shown only while it is within margin of the land, [-margin, landWidth + margin].
 */
public class ActorMoveScript extends Script {
	public float startX;
	public float endX;
	public float landWidth = Float.NaN;
	public float margin = 0;
	private final Sprite actor;

	public ActorMoveScript(Sprite actor) {
		this.actor = actor;
	}

	public Sprite getActor() {
		return actor;
	}

	public boolean isCancelled() {
		return myIsCancelled;
	}

	@Override
	protected void doTick(float dt) {
		// Speed is in pixels per second and dt is in milliseconds, so xSpeed 120 with dt 16 moves
		// the sprite 1.92 pixels.
		float x = actor.getWorldX() + actor.xSpeed * dt / 1000f;
		actor.setWorldX(x);
		if (!Float.isNaN(landWidth)) actor.setVisible(x >= -margin && x <= landWidth + margin);
		// && binds before ||, so each end is checked only in its own direction. With xSpeed 0 the
		// script never finishes on its own.
		if (actor.xSpeed > 0 && x >= endX || actor.xSpeed < 0 && x <= startX) finish();
	}
}
