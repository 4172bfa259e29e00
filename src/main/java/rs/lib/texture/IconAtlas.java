/*
 * Owns one atlas and disposes it once; after dispose, getTexture returns null.
 */
package rs.lib.texture;

import rs.lib.gl.spritetree.TextureAtlas;

/**
 * An atlas of icons that its owner releases with it.
 */
public class IconAtlas {
    private TextureAtlas atlas;

    public IconAtlas(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public final TextureAtlas getTexture() {
        return this.atlas;
    }

    public void dispose() {
        if (this.atlas != null) {
            this.atlas.dispose();
            // Nulled so that a second dispose does nothing.
            this.atlas = null;
        }
    }
}
