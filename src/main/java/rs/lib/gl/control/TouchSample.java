/*
 * Holds a timestamped point. The two deltas are public fields for the code that builds the samples
 * to fill in, and they stay zero until then.
 */
package rs.lib.gl.control;

import rs.lib.display.Point2;

/**
 * One point of a touch gesture and how far and how long it came from the point before.
 */
public class TouchSample {
	public final long time;
	public final Point2 point;
	public float deltaPos;
	public long deltaTime;

	public TouchSample(long time, Point2 point) {
		this.time = time;
		this.point = point;
	}
}
