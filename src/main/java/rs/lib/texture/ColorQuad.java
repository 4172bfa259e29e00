/*
 * A TexturedShape with no texture, whose size lives in the vertex array and whose colors are
 * written per vertex. Width and height are read back from vertex coordinates, so setWidth and
 * setHeight go through setSize and keep the other dimension.
 */
package rs.lib.texture;

/**
 * A quad without texture: a rectangle from (0, 0) to its size, filled with a color or with a
 * color per vertex. Vertices go clockwise from the top left.
 */
public class ColorQuad extends TexturedShape {
    public ColorQuad() {
        // Starts white with size 0, so it covers no area until it is sized.
        super(null, true);
        this.setSize(0.0F, 0.0F);
        this.setColor(0xffffff);
    }

    /**
     * The size is where setSize put the vertices: vertex 1 is (width, 0), vertex 2 (width, height).
     */
    @Override
    public float getWidth() {
        // At two floats per vertex, index 2 is vertex 1's x and index 5 is vertex 2's y.
        return this.getMyVertices()[2];
    }

    @Override
    public void setWidth(float width) {
        this.setSize(width, this.getHeight());
    }

    @Override
    public float getHeight() {
        return this.getMyVertices()[5];
    }

    @Override
    public void setHeight(float height) {
        this.setSize(this.getWidth(), height);
    }

    @Override
    public int getColor() {
        return this.myColor;
    }

    /**
     * Fills all four vertices with the 0xRRGGBB color; the alpha stays as the object's alpha.
     */
    @Override
    public void setColor(int color) {
        // Kept so getColor can return it; per-vertex colors set later through setVertexColor24 do
        // not change it.
        this.myColor = color;
        for (int i = 0; i < 4; i++) {
            this.setVertexColor(i, color);
        }
    }

    /**
     * Colors one vertex with 0xAARRGGBB, the alpha byte included. Used for gradients, e.g.
     * transparent at the top and black at the bottom.
     */
    public final void setVertexColor24(int index, int argb) {
        this.setVertexColor(index, argb & 0xffffff);
        // The lights hold four floats per vertex with alpha last; the unsigned shift takes the top
        // byte as 0..255, so 0x80 gives 128/255, about 0.5, and 0xff gives 1.
        this.getMyLights()[index * 4 + 3] = (argb >>> 24) / 255.0F;
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Bounds are inclusive in local coordinates, so points on the edges count as hits.
        return x >= 0.0F && x <= this.getWidth() && y >= 0.0F && y <= this.getHeight();
    }
}
