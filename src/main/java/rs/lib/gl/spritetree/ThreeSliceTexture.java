/*
 * Splits a region into start cap, middle and end cap regions on the same base texture, keeping the
 * cap widths for ThreeSliceSprite. mode is stored as given, or as DEFAULT_MODE when it is not
 * passed.
 */
package rs.lib.gl.spritetree;

import rs.lib.display.Rectangle;
import rs.lib.texture.TextureRegion;

/**
 * A region cut in 3 pieces along its width: the start and end caps keep their width, the middle
 * stretches.
 */
public class ThreeSliceTexture {
	public static final int DEFAULT_MODE = 0;

	public final TextureRegion texture;
	public final float startCap;
	public final float endCap;
	public final int mode;
	private final TextureRegion[] pieces = new TextureRegion[3];

	public ThreeSliceTexture(TextureRegion texture, float startCap, float endCap) {
		this(texture, startCap, endCap, DEFAULT_MODE);
	}

	public ThreeSliceTexture(TextureRegion texture, float startCap, float endCap, int mode) {
		this.texture = texture;
		this.startCap = startCap;
		this.endCap = endCap;
		this.mode = mode;
		Rectangle frame = texture.getFrame();
		// Example: a 60 px frame with caps 10 and 20 is cut at 0, 10, 40 and 60, giving widths 10,
		// 30 and 20.
		float[] xs = {0.0F, startCap, frame.getWidth() - endCap, frame.getWidth()};
		for (int i = 0; i < 3; i++) {
			this.pieces[i] = new TextureRegion(texture.getBaseTexture(), new Rectangle(frame.getX() + xs[i], frame.getY(), xs[i + 1] - xs[i], frame.getHeight()));
		}
	}

	public final TextureRegion getPiece(int index) {
		return this.pieces[index];
	}
}
