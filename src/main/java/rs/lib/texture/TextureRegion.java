/*
 * Pairs a texture with a rectangle in its pixel space; when no rectangle is given, getFrame
 * derives the full frame (0, 0, width, height) once the texture's size is known, and returns null
 * until then, trying again on each call.
 */
package rs.lib.texture;

import rs.lib.display.Rectangle;

public final class TextureRegion {
    private Texture baseTexture;
    private Rectangle frame;

    public final Texture getBaseTexture() {
        return this.baseTexture;
    }

    public final Rectangle getFrame() {
        if(this.frame == null) {
            int width = this.baseTexture.getWidth();
            int height = this.baseTexture.getHeight();
            if(width != -1 && height != -1) {
                this.frame = new Rectangle(0.0F, 0.0F, (float)width, (float)height);
            }
        }

        return this.frame;
    }

    public TextureRegion(Texture baseTexture, Rectangle frame) {
        this.baseTexture = baseTexture;
        this.frame = frame;
    }
}
