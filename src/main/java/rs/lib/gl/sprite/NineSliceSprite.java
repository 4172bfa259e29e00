/*
 * Lays out the nine pieces of a NineSliceTexture in a 3x3 grid sized to the sprite: corners keep
 * their pixel size, while edges and center stretch. The flatten methods swap a piece's region for
 * the center one. The swap takes effect in size at the next layout(), since place() scales by the
 * piece's current frame.
 */
package rs.lib.gl.sprite;

import rs.lib.gl.spritetree.NineSliceTexture;
import rs.lib.texture.TextureRegion;

/**
 * A nine-slice image. A corner or a side can be flattened: it is then drawn with the center
 * piece, which makes that corner square.
 */
public class NineSliceSprite extends SlicedSprite {
    private final NineSliceTexture texture;

    public NineSliceSprite(NineSliceTexture texture) {
        super(regions(texture), texture.texture.getFrame().getWidth(), texture.texture.getFrame().getHeight());
        this.texture = texture;
        this.layout();
    }

    private static TextureRegion[] regions(NineSliceTexture texture) {
        TextureRegion[] regions = new TextureRegion[9];
        for (int i = 0; i < 9; i++) {
            regions[i] = texture.getPiece(i);
        }
        return regions;
    }

    public final void flattenTopRight() {
        this.pieces[2].setTexture(this.texture.getPiece(4));
    }

    public final void flattenBottomRight() {
        this.pieces[8].setTexture(this.texture.getPiece(4));
    }

    public final void flattenRight() {
        this.pieces[5].setTexture(this.texture.getPiece(4));
    }

    @Override
    protected void layout() {
        // Returns while texture is still unset, before the constructor has stored it.
        if (this.texture == null) return;
        float left = this.texture.getLeft();
        float top = this.texture.getTop();
        float right = this.texture.getRight();
        float bottom = this.texture.getBottom();
        // Example with 10 px insets: width 100 gives columns at 0, 10 and 90 with widths 10, 80
        // and 10; width 15 gives a hidden center of width 0 and a right column starting at 10.
        float[] xs = {0, left, Math.max(left, this.getWidth() - right)};
        float[] ws = {left, Math.max(0, this.getWidth() - left - right), right};
        float[] ys = {0, top, Math.max(top, this.getHeight() - bottom)};
        float[] hs = {top, Math.max(0, this.getHeight() - top - bottom), bottom};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                this.place(row * 3 + column, xs[column], ys[row], ws[column], hs[row]);
            }
        }
    }
}
