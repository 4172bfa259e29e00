/*
 * Cuts a TextureRegion into nine sub-regions of the same base texture, using the center
 * rectangle's edges as the inner cut lines. It also reports the four inset widths that
 * NineSliceSprite keeps fixed.
 */
package rs.lib.gl.spritetree;

import rs.lib.display.Rectangle;
import rs.lib.texture.TextureRegion;

/**
 * A region cut in 3x3 pieces by its center rectangle (in the region's own pixels): the corners
 * keep their size, the edges stretch along and the center both ways. Piece i is row i / 3,
 * column i % 3.
 */
public class NineSliceTexture {
	public final TextureRegion texture;
	public final Rectangle center;
	private final TextureRegion[] pieces = new TextureRegion[9];

	public NineSliceTexture(TextureRegion texture, Rectangle center) {
		this.texture = texture;
		this.center = center;
		Rectangle frame = texture.getFrame();
		// The cuts are in frame space, and pieces are then offset by the frame's origin. Example:
		// a 30x30 frame at (100, 50) with a center from 10 to 20 on both axes puts piece 4 at
		// (110, 60), 10x10.
		float[] xs = {0.0F, center.getX(), center.getRight(), frame.getWidth()};
		float[] ys = {0.0F, center.getY(), center.getBottom(), frame.getHeight()};
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				Rectangle piece = new Rectangle(frame.getX() + xs[column], frame.getY() + ys[row], xs[column + 1] - xs[column], ys[row + 1] - ys[row]);
				this.pieces[row * 3 + column] = new TextureRegion(texture.getBaseTexture(), piece);
			}
		}
	}

	public final TextureRegion getPiece(int index) {
		return this.pieces[index];
	}

	public final float getLeft() {
		return this.center.getX();
	}

	public final float getTop() {
		return this.center.getY();
	}

	public final float getRight() {
		// The width of the right column: the frame width minus the center's right edge.
		return this.texture.getFrame().getWidth() - this.center.getRight();
	}

	public final float getBottom() {
		return this.texture.getFrame().getHeight() - this.center.getBottom();
	}
}
