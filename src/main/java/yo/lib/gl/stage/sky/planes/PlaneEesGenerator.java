/*
 * Builds a random straight path for a plane across the box. The angle is either a fixed Float or
 * drawn from a FloatRange. About 30% of paths start on the top edge and 70% on the left or right
 * edge. Mirrored cases use 180 − angle, for example 3 becomes 177, so the slope flips sign. A path
 * that would leave through the far vertical limit is cut where y reaches h. For w = 1000, h = 200,
 * angle 3, x1 = 0, y1 = 50: k ≈ 0.0524 and 1000 × k = 52.4 < 150, so y2 ≈ 102.4.
 */
package yo.lib.gl.stage.sky.planes;

import rs.lib.FloatRange;
import rs.lib.geom.Segment;
import rs.lib.util.RandomUtil;

public class PlaneEesGenerator {
	private PlaneBox myBox;
	private Object myAngle;
	
	public PlaneEesGenerator(PlaneBox box) {
		myBox = box;
		myAngle = 5f;
	}
	
	public void setAngle(Object angle) {
		myAngle = angle;
	}
	
	public Segment generateSegment() {
		float w = myBox.getWidth();
		float h = myBox.getHeight();
		float x1, y1, x2, y2;
		
		float angle;
		if (myAngle instanceof FloatRange) {
			FloatRange range = (FloatRange)myAngle; 
			angle = RandomUtil.range(range.getMin(), range.getMax());
		} else {
			angle = (Float)myAngle;
		}
		if (Math.random() < 0.3f) {
			x1 = (float) (Math.random() * w);
			if (x1 < w / 2) {
				y1 = 0;
				x2 = w;
			} else {
				y1 = 0;
				x2 = 0;
				angle = angle + (90 - angle) * 2;
			}
		} else {
			if (Math.random() < 0.5) {
				x1 = 0;
				x2 = w;
			} else {
				x1 = w;
				x2 = 0;
				angle = angle + (90 - angle) * 2;
			}
			if (Math.random() < 0.5) {
				y1 = RandomUtil.range(0, Math.max(0, h - (float)(w * Math.tan(5 * Math.PI / 180))));
			} else {
				angle = -angle; 
				y1 = RandomUtil.range((float) ((w / 2) * Math.tan(5 * Math.PI / 180)), Math.max((float) ((w / 2) * Math.tan(5 * Math.PI / 180)), h));
			}
		}
		float k = (float) Math.tan(angle * Math.PI / 180);
		if (k == 0) {
			y2 = (x2 - x1) * k + y1;
		} else {
			float lh = h - y1 ;
			if (!((x2 - x1) * k < lh)) {
				x2 = x1 + lh * (1 / k);
				y2 = h;
			} else {
				y2 = (x2 - x1) * k + y1;
			}
		}
		// The points are worked out from y = 0 and shifted by the box's Y to its coordinates.
		y1 -= myBox.getY();
		y2 -= myBox.getY();

		return new Segment(x1, y1, x2, y2);
	}
	
}
