/*
 * Built by FontMetrics and never changed afterwards; offsets and advance are in pixels at the
 * font's size, and y is negative when the picture starts below the line top.
 */
package rs.lib.texture.text;

import rs.lib.texture.TextureRegion;

/**
 * One character of a font: its picture, where that picture sits relative to the pen (x to the
 * right of it, y above the top of the line) and how far the pen moves on.
 */
public class GlyphInfo {
    public final char c;
    public final TextureRegion texture;
    public final float x;
    public final float y;
    public final float advance;

    public GlyphInfo(char c, TextureRegion texture, float x, float y, float advance) {
        this.c = c;
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.advance = advance;
    }
}
