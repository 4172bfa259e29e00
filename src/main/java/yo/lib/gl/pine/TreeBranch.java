/*
 * Stores the display object's rotation at construction as the rest pose, so setSway always adds to
 * that rest value instead of accumulating. applyColors tints the whole object with one transform.
 * When the object is a container holding a "snow" child, that child gets the snow transform and
 * every other child gets the ordinary one.
 */
package yo.lib.gl.pine;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * One swaying piece of a tree: its rotation is its rest rotation plus the sway angle, and angle is
 * the phase of its swing. A piece with a "snow" child gets the snow colours there.
 */
public class TreeBranch {
	public float angle = 0;
	private DisplayObject myDob;
	private float myRestRotation;

	public TreeBranch(DisplayObject dob) {
		myDob = dob;
		myRestRotation = dob.getRotation();
	}

	public void setSway(float value) {
		myDob.setRotation(myRestRotation + value);
	}

	public void applyColors(float[] colorTransform, float[] snowColorTransform) {
		DisplayObject snow = myDob instanceof DisplayObjectContainer ? ((DisplayObjectContainer) myDob).getChildByName("snow") : null;
		if (snow == null) {
			myDob.setColorTransform(colorTransform);
			return;
		}
		DisplayObjectContainer container = (DisplayObjectContainer) myDob;
		for (int i = 0; i < container.getChildren().size(); i++) {
			DisplayObject child = container.getChildAt(i);
			child.setColorTransform(child == snow ? snowColorTransform : colorTransform);
		}
	}
}
