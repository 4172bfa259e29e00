/*
 * Turns a door's angle toward a target on each tick, at speed degrees per ms, and applies it to
 * the leaf's horizontal scale and x. The leaf's rest x and width are taken on the first apply and
 * dropped on reset, so a door that is attached again measures its art anew.
 */
package yo.lib.gl.town.house;

import rs.lib.display.DisplayObject;
import rs.lib.gl.util.DisplayUtil;

/**
 * Swings a door leaf open and shut about its hinge: the leaf is narrowed by the cosine of the
 * angle, keeping its left edge (pivot axis 1) or its right edge (2) in place.
 */
public class DoorController {
	private final SimpleDoor myDoor;
	private float myMaxAngle = 90;
	private int myPivotAxis = 1;
	private float myAngle = 0;
	private float myTargetAngle = 0;
	/**
	 * Degrees per ms.
	 */
	public float speed = 0.2f;
	private float myRestX = Float.NaN;
	private float myRestWidth;

	public DoorController(SimpleDoor door) {
		myDoor = door;
	}

	public void setMaxAngle(float value) {
		myMaxAngle = value;
	}

	public void setPivotAxis(int value) {
		myPivotAxis = value;
	}

	public void open() {
		myTargetAngle = myMaxAngle;
	}

	public void close() {
		myTargetAngle = 0;
	}

	public boolean isMoving() {
		return myAngle != myTargetAngle;
	}

	public void tick(float dt) {
		if (!isMoving()) return;
		float step = speed * dt;
		// Snaps to the target on the last step, so the angle never overshoots; for example 0.2
		// degrees per ms over 16 ms is a 3.2-degree step.
		if (Math.abs(myTargetAngle - myAngle) <= step) myAngle = myTargetAngle;
		else myAngle += myTargetAngle > myAngle ? step : -step;
		apply();
	}

	/**
	 * Past 90 degrees the leaf shows its back, mirrored beyond the hinge.
	 */
	private void apply() {
		DisplayObject dob = myDoor.getDob();
		if (dob == null) return;
		if (Float.isNaN(myRestX)) {
			myRestX = dob.getX();
			myRestWidth = DisplayUtil.INSTANCE.getWidth(dob);
		}
		float k = (float) Math.cos(myAngle * Math.PI / 180);
		dob.setScaleX(k);
		// With the right-edge hinge, x shifts by the lost width; for example width 40 at 60
		// degrees (k 0.5) shifts it by 20.
		dob.setX(myPivotAxis == 2 ? myRestX + myRestWidth * (1 - k) : myRestX);
	}

	public void reset() {
		myAngle = 0;
		myTargetAngle = 0;
		if (!Float.isNaN(myRestX)) apply();
		// The apply at angle 0 restores full scale and the rest x before the rest values are
		// dropped.
		myRestX = Float.NaN;
	}
}
