/*
 * Holds one TexturedShape child per region, plus a logical size that subclasses turn into piece
 * boxes in layout(). Every size setter goes through setSize, which stores both sides and lays out
 * again; place() fits a piece to a box by scaling its frame.
 */
package rs.lib.gl.sprite;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * An image made of pieces that stretch to any size while the fixed ones keep theirs. Subclasses
 * place the pieces in layout().
 */
public abstract class SlicedSprite extends DisplayObjectContainer {
    protected final TexturedShape[] pieces;
    private float width;
    private float height;

    protected SlicedSprite(TextureRegion[] regions, float width, float height) {
        // Pieces keep the order of regions, so index i in place() is regions[i].
        this.pieces = new TexturedShape[regions.length];
        for (int i = 0; i < regions.length; i++) {
            this.pieces[i] = new TexturedShape(regions[i], true);
            this.addChild(this.pieces[i]);
        }
        // layout() is not called here; subclasses call it once their own fields are set.
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return this.width;
    }

    public void setWidth(float width) {
        this.setSize(width, this.height);
    }

    public float getHeight() {
        return this.height;
    }

    public void setHeight(float height) {
        this.setSize(this.width, height);
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        this.layout();
    }

    protected abstract void layout();

    /**
     * Puts piece i at (x, y) stretched to w x h; a piece with no room is hidden.
     */
    protected final void place(int i, float x, float y, float w, float h) {
        TexturedShape piece = this.pieces[i];
        TextureRegion region = piece.getTexture();
        float fw = region.getFrame().getWidth();
        float fh = region.getFrame().getHeight();
        // A zero box or a zero-sized frame would give a zero or infinite scale, so the piece is
        // hidden instead.
        boolean visible = w > 0 && h > 0 && fw > 0 && fh > 0;
        piece.setVisible(visible);
        if (!visible) return;
        piece.setX(x);
        piece.setY(y);
        // Example: a 10 px wide frame in an 80 px box gets scaleX 8.
        piece.setScaleX(w / fw);
        piece.setScaleY(h / fh);
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Tests the logical box in local coordinates, edges included, whatever the pieces actually
        // cover.
        return x >= 0 && x <= this.width && y >= 0 && y <= this.height;
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }
}
