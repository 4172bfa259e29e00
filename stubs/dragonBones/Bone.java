/*
 * Reads the rest pose once at construction, then each pose rebuilds the transform from it plus the
 * angle, starting at zero.
 */
package dragonBones;

import rs.lib.display.DisplayObject;

/**
 * Stand-in for a DragonBones bone (see ArmatureFactory): one named display of the armature, placed
 * by a transform built from its rest pose and the animation's angle. Only the members the app
 * calls.
 */
public class Bone {
	public final String name;
	private final DisplayObject myDisplay;
	private final float myX;
	private final float myY;
	private final float myRotation;
	private final float myScaleX;
	private final float myScaleY;
	private final float[] myTransform = new float[6];

	public Bone(String name, DisplayObject display) {
		this.name = name;
		myDisplay = display;
		myX = display.getX();
		myY = display.getY();
		myRotation = display.getRotation();
		myScaleX = display.getScaleX();
		myScaleY = display.getScaleY();
		pose(0);
	}

	public Object getDisplay() {
		return myDisplay;
	}

	public void setVisible(boolean value) {
		myDisplay.setVisible(value);
	}

	/**
	 * The display's custom transform holds a, b, x, d, ty-scale, y (see DisplayObject).
	 */
	void pose(float angle) {
		float r = myRotation + angle;
		float cos = (float) Math.cos(r);
		float sin = (float) Math.sin(r);
		myTransform[0] = cos * myScaleX;
		myTransform[1] = -sin * myScaleY;
		myTransform[2] = myX;
		myTransform[3] = sin * myScaleX;
		myTransform[4] = cos * myScaleY;
		myTransform[5] = myY;
		myDisplay.setCustomTransform(myTransform);
	}
}
