/*
 * Holds one animation's frames; getFrames returns the array given to the constructor, not a copy,
 * so changes to it show through.
 */
package rs.lib.texture;

/**
 * The frames of one animation, in playing order.
 */
public class TextureSet {
    private final TextureRegion[] frames;

    public TextureSet(TextureRegion[] frames) {
        this.frames = frames;
    }

    public final TextureRegion[] getFrames() {
        return this.frames;
    }
}
