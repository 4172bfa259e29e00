/*
 * Tests whether a point lies under a land outline given as points ordered by x.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.display.Point2;

/**
 * The outline of the land against the sky, a polyline from left to right in vector units (y
 * grows downwards). A point on or below the line is covered by the land.
 */
public class SkyLine {
	private final Point2[] myPoints;

	public SkyLine(Point2[] points) {
		myPoints = points;
	}

	/**
	 * Points left or right of the line are not covered. On a vertical step the line's upper end
	 * counts.
	 */
	public boolean isCovered(Point2 p) {
		float x = p.getX();
		float y = p.getY();
		boolean covered = false;
		// Every segment whose x span holds the point is checked, so a point on a shared end is
		// covered if either segment covers it. For segment (0,100)-(10,50) at x 5, lineY is 75, so
		// y 80 is covered.
		for (int i = 0; i < myPoints.length - 1; i++) {
			Point2 a = myPoints[i];
			Point2 b = myPoints[i + 1];
			if (x < a.getX() || x > b.getX()) continue;
			float lineY;
			if (a.getX() == b.getX()) {
				lineY = Math.min(a.getY(), b.getY());
			}
			else {
				lineY = a.getY() + (b.getY() - a.getY()) * (x - a.getX()) / (b.getX() - a.getX());
			}
			if (y >= lineY) covered = true;
		}
		return covered;
	}
}
