/*
 * The setters store the viewport and the modes and dispatch onChange, so listeners can reproject.
 * The conversion methods read the fields on every call, so their results follow the latest setter.
 * The screen-to-world methods are exact inverses of the world-to-screen ones for the same z.
 */
package rs.lib;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * Projects the world of landscape actors onto the screen. World x and y are pixels as seen at the
 * identity depth (z equal to the focal length), z is the depth from the eye. With perspective a
 * thing at depth z is drawn at scale focalLength / z, pulled towards the vanishing point, the
 * viewport's centre; without it the scale is 1 at every depth. Inverted, world y grows upwards.
 * distance is the depth of the landscape's own plane. onChange is dispatched on every change.
 */
public class Projector {
	public final Signal<Event> onChange = new Signal<>();
	protected float myVanishX = 0;
	protected float myVanishY = 0;
	protected float myHeight = 0;
	protected float myFocalLength = 1000;
	protected float myDistance = 0;
	protected boolean myIsPerspective = true;
	protected boolean myIsInverted = false;

	public void setViewport(int width, int height, float focalLength) {
		myVanishX = width / 2f;
		myVanishY = height / 2f;
		myHeight = height;
		myFocalLength = focalLength;
		onChange.dispatch(null);
	}

	public void setDistance(float value) {
		myDistance = value;
		onChange.dispatch(null);
	}

	public void setPerspective(boolean value) {
		myIsPerspective = value;
		onChange.dispatch(null);
	}

	public void setInverted(boolean value) {
		myIsInverted = value;
		onChange.dispatch(null);
	}

	public float zToScale(float z) {
		// With focal length 1000, z = 2000 gives 0.5. At z = 0 the float division gives infinity.
		return myIsPerspective ? myFocalLength / z : 1;
	}

	public float worldXToScreenX(float x, float z) {
		// With vanishX 500, world x 700 at z 2000 lands at 500 + 200 × 0.5 = 600.
		return myVanishX + (x - myVanishX) * zToScale(z);
	}

	public float screenXToWorldX(float x, float z) {
		return myVanishX + (x - myVanishX) / zToScale(z);
	}

	public float worldYToScreenY(float y, float z) {
		// Inverted, the offset from the vanishing point is mirrored, so a larger world y appears
		// higher on screen.
		float dy = myIsInverted ? myVanishY - y : y - myVanishY;
		return myVanishY + dy * zToScale(z);
	}

	public float screenYToWorldY(float y, float z) {
		float dy = (y - myVanishY) / zToScale(z);
		return myIsInverted ? myVanishY - dy : myVanishY + dy;
	}

	/**
	 * The depth at which the ground, the bottom of the viewport at the identity depth, is seen at
	 * screen y; infinity at and above the vanishing point, or without perspective.
	 */
	public float screenYToZ(float y) {
		if (!myIsPerspective || y <= myVanishY) return Float.POSITIVE_INFINITY;
		// With height 1000, vanishY 500 and focal length 1000, y = 750 gives 1000 × 500 / 250 =
		// 2000. y = height gives the focal length itself.
		return myFocalLength * (myHeight - myVanishY) / (y - myVanishY);
	}

	/**
	 * The depth from the eye of a depth z behind the landscape's plane.
	 */
	public float projectZ(float z) {
		return z + myDistance;
	}

	/**
	 * How far the parallax shifts what is seen at screen (x, y); the plain projector does not
	 * move, subclasses that follow a moving eye do.
	 */
	public float shiftAt(float x, float y) {
		return 0;
	}

	public void dispose() {
		// After this, listeners are no longer told about changes.
		onChange.clear();
	}
}
