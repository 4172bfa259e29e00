/*
 * Reuses Projector's math and only moves the vanishing point and the focal length. setViewport()
 * overwrites both, so these setters must run after it.
 */
package rs.lib;

/**
 * The perspective of a flat surface such as the sea: the horizon lies horizonOffset above the line
 * where the identity depth meets the surface, and spacing is the focal length, so things farther
 * away are smaller and closer to the horizon.
 */
public class Parallax extends Projector {
	public void setHorizonOffset(float value) {
		// An offset of 100 puts the vanishing point at y = -100.
		myVanishY = -value;
		onChange.dispatch(null);
	}

	public void setSpacing(float value) {
		myFocalLength = value;
		onChange.dispatch(null);
	}
}
