/*
 * Moves the plane sprite on each 10 ms timer tick by its x and y speeds, scaled by elapsed time.
 * The height above the ground decides the nose angle, and crossing a bound finishes the script.
 */
package yo.lib.gl.airport2;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.gl.sprite.Sprite;
import rs.lib.util.FloatFormat;

/**
 * A climbing flyby: the plane crosses the view at its xSpeed while it climbs at its ySpeed, its
 * nose raised more the higher above groundY it is; it finishes once past startX or endX in the
 * direction of flight.
 */
public class PlaneClimbPart extends PlaneMotionPart {
	public float startX = 0;
	public float endX = 100;
	public float groundY = 0;

	public PlaneClimbPart(PlanePart plane) {
		super(plane);
	}

	@Override
	protected void doStart() {
		startTime = System.currentTimeMillis();
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		if (value) {
			// Restarting the clock on resume keeps the paused time from turning into one large
			// jump.
			startTime = System.currentTimeMillis();
		}
	}

	@Override
	protected void onTick(Event event) {
		float vectorScale = plane.getVectorScale();
		Sprite sprite = getSprite();
		long now = System.currentTimeMillis();
		// Elapsed milliseconds are divided by DebugLog.timeScale, so a larger scale slows the
		// flight.
		float dt = (now - startTime) / DebugLog.timeScale;
		startTime = now;
		// Speeds are per second; for example, an xSpeed of 200 over a 10 ms tick adds 2 to x.
		float x = sprite.getWorldX() + sprite.xSpeed * dt / 1000;
		sprite.setWorldX(x);
		// y grows downwards, so climbing takes ySpeed off it
		float y = Math.min(groundY, sprite.getWorldY() - sprite.ySpeed * dt / 1000);
		sprite.setWorldY(y);
		// 2 degrees at the ground, 8 degrees from 300 scaled units above it
		float rotation = FloatFormat.mapRange(groundY - y, 0, 300 * vectorScale, 2, 8);
		// A plane flying right gets a negated angle, so its nose points up in the direction it
		// flies.
		if (sprite.xSpeed > 0) rotation = -rotation;
		sprite.setRotation((float) (rotation * Math.PI / 180));
		// A plane flying right ends past endX; a plane flying left ends before startX.
		if (sprite.xSpeed > 0 ? x > endX : x < startX) {
			finish();
		}
	}
}
