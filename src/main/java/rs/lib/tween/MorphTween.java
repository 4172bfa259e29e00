/*
 * Moves a display object along the straight line between two stored points, setting its position
 * from a phase value.
 */
package rs.lib.tween;

import rs.lib.display.DisplayObject;

/**
 * Puts an object on the straight line between a start and an end position by a phase: 0 is the
 * start, 1 the end.
 */
public class MorphTween {
	private final DisplayObject target;
	private float startX, startY, endX, endY;

	public MorphTween(DisplayObject target) {
		this.target = target;
	}

	public void setStart(float x, float y) {
		startX = x;
		startY = y;
	}

	public void setEnd(float x, float y) {
		endX = x;
		endY = y;
	}

	/**
	 * Interpolates each axis linearly: start (0, 0), end (100, 50) and phase 0.5 give (50, 25); a
	 * phase outside 0 to 1 goes past the ends, and a point never set stays at 0.
	 */
	public void setPhase(float phase) {
		target.setX(startX + (endX - startX) * phase);
		target.setY(startY + (endY - startY) * phase);
	}
}
