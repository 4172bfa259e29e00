/*
 * Holds a photo's pixel width and height as public fields; the no-argument constructor leaves both
 * NaN, so Float.isNaN tells whether the size is known.
 */
package rs.lib.texture;

/**
 * Width and height of a photo in pixels; NaN while unknown.
 */
public class PhotoSize {
    public float width = Float.NaN;
    public float height = Float.NaN;

    public PhotoSize() {
    }

    public PhotoSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "width=" + this.width + ", height=" + this.height;
    }
}
