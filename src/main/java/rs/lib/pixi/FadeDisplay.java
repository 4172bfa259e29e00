/*
 * Sets up a framebuffer texture the size of the stage, a child container for the content, and a
 * textured shape that shows the texture. The sprite is not added as a child, so its owner places
 * it; disposal releases the sprite, then the texture, then the container itself.
 */
package rs.lib.pixi;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.FramebufferTexture;
import rs.lib.texture.Renderer;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * Draws its container into a texture of the stage's size, shown by sprite, so that a whole view
 * can be faded as one picture. The display itself is kept on the stage; the sprite goes where the
 * picture is to be seen.
 */
public class FadeDisplay extends DisplayObjectContainer {
    public final DisplayObjectContainer container;
    public final TexturedShape sprite;
    private final FramebufferTexture texture;

    public FadeDisplay(Renderer renderer) {
        // Clamped to at least 1, so a stage with no size yet still gives nonzero dimensions: a 0
        // by 600 stage gives a 1 by 600 texture.
        int width = Math.max(1, renderer.stage.getWidth());
        int height = Math.max(1, renderer.stage.getHeight());
        this.texture = new FramebufferTexture(renderer.getTextureManager(), width, height);
        this.texture.setName("FadeDisplay");
        this.container = new DisplayObjectContainer();
        this.addChild(this.container);
        this.sprite = new TexturedShape(new TextureRegion(this.texture, new Rectangle(0, 0, width, height)), true);
    }

    @Override
    protected void doDispose() {
        // Whoever placed the sprite may have disposed it already, so it is disposed only if still
        // alive; the texture is always disposed here.
        if (!this.sprite.isDisposed()) this.sprite.dispose();
        this.texture.dispose();
        super.doDispose();
    }
}
