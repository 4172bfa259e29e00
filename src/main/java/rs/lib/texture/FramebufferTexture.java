/*
 * Sets its size, registers with the manager and marks itself registered, all in the constructor,
 * so it can be used as soon as it is created.
 */
package rs.lib.texture;

/**
 * A texture that is drawn into rather than loaded: it has a size but no pixel buffer. The texture
 * manager makes its GL texture empty and attaches it to the shared framebuffer.
 */
public class FramebufferTexture extends Texture {
    /**
     * -1 means no framebuffer name has been set.
     */
    public int framebufferName = -1;

    public FramebufferTexture(TextureManager manager, int width, int height) {
        super(manager);
        this.setWidth(width);
        this.setHeight(height);
        manager.registerTexture2(this);
        this.setMyIsRegistered(true);
    }
}
