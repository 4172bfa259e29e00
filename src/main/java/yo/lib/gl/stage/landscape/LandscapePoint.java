/*
 * Groups three public, mutable coordinates; a NaN coordinate stands for one that is not given.
 */
package yo.lib.gl.stage.landscape;

/**
 * A point of a landscape in vector units; NaN means not given.
 */
public class LandscapePoint {
	public float x;
	public float y;
	public float z;

	public LandscapePoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
