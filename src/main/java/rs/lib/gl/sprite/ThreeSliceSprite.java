/*
 * Places the three pieces of a ThreeSliceTexture side by side at the sprite's height, with the
 * caps at their own width and the middle filling the rest.
 */
package rs.lib.gl.sprite;

import rs.lib.gl.spritetree.ThreeSliceTexture;
import rs.lib.texture.TextureRegion;

/**
 * A three-slice image, stretched along its width; its height stretches every piece alike.
 */
public class ThreeSliceSprite extends SlicedSprite {
    private final ThreeSliceTexture texture;

    public ThreeSliceSprite(ThreeSliceTexture texture) {
        super(new TextureRegion[]{texture.getPiece(0), texture.getPiece(1), texture.getPiece(2)}, texture.texture.getFrame().getWidth(), texture.texture.getFrame().getHeight());
        this.texture = texture;
        this.layout();
    }

    @Override
    protected void layout() {
        if (this.texture == null) return;
        float start = this.texture.startCap;
        float end = this.texture.endCap;
        float h = this.getHeight();
        this.place(0, 0, 0, start, h);
        this.place(1, start, 0, Math.max(0, this.getWidth() - start - end), h);
        // The end cap never starts left of the start cap's end: caps 10 and 20 at width 25 give a
        // hidden middle of width 0, and the end cap starts at 10.
        this.place(2, Math.max(start, this.getWidth() - end), 0, end, h);
    }
}
