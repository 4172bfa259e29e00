/*
 * Marks a road as a street, so StreetLife lists and indexes it.
 */
package yo.lib.gl.town.street;

/**
 * A road across the view: its actors go left or right at a depth between z1 and z2.
 */
public class Street extends Road {
	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}
}
