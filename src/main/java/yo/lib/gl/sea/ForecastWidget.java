/*
 * Holds seven values that are fixed at construction and has no logic of its own. Callers read the
 * public final fields directly, so a changed channel needs a new instance.
 */
package yo.lib.gl.sea;

/**
 * A channel of the sea where yachts sail: from startX to endX (vector units) at a depth from minZ
 * to maxZ, drawn under the steep named insertBefore (null: above all steeps).
 */
public class ForecastWidget {
	public final float startX;
	public final float endX;
	public final float startY;
	public final float endY;
	public final float minZ;
	public final float maxZ;
	public final String insertBefore;

	public ForecastWidget(float startX, float endX, float startY, float endY, float minZ, float maxZ, String insertBefore) {
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
		this.minZ = minZ;
		this.maxZ = maxZ;
		this.insertBefore = insertBefore;
	}
}
