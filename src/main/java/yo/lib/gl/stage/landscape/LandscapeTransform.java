/*
 * Holds a view's zoom and pan. The copy constructor and assign() copy the numbers into this
 * object's own final pan point rather than sharing the other's point.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.display.Point2;

/**
 * How a landscape view is scaled and panned inside the viewport.
 */
public class LandscapeTransform {
	public float scale = 1;
	public final Point2 pan = new Point2();

	public LandscapeTransform() {
	}

	public LandscapeTransform(LandscapeTransform other) {
		assign(other);
	}

	public void assign(LandscapeTransform other) {
		scale = other.scale;
		pan.setX(other.pan.getX());
		pan.setY(other.pan.getY());
	}
}
