/*
 * Models a road running into depth, whose walking line shifts to one side or the other by
 * direction.
 */
package yo.lib.gl.town.street;

/**
 * A road into the depth of the view: it runs from (x1, z1) to (x2, z2), and its actors go back
 * (direction 3, away from the viewer) or front (4).
 */
public class Avenue extends Road {
	/**
	 * Horizontal distance between the two walking sides, screen units; back walkers keep to the
	 * left of the axis, front walkers to the right.
	 */
	public float sideOffset = 0;

	public Avenue(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}

	/**
	 * The axis x at depth z, linear between the two ends. Example: x1 100, x2 200, z1 0, z2 100
	 * give 150 at z 50.
	 */
	public float getXForZ(float z, int direction) {
		// Equal ends give k = 0, so x equals x1 at any depth.
		float k = z2 == z1 ? 0 : (z - z1) / (z2 - z1);
		float x = x1 + (x2 - x1) * k;
		// With sideOffset 20, the 150 in the example above becomes 140 for direction 3 and 160 for
		// direction 4; any other direction keeps the axis.
		if (direction == 3) x -= sideOffset / 2;
		else if (direction == 4) x += sideOffset / 2;
		return x;
	}
}
