/*
 * A textured shape backed by its own framebuffer texture the size of the renderer's stage. Its
 * texture region starts as the whole texture, and setSourceY moves and resizes the frame rectangle
 * to pick the rows shown. The texture belongs to this shape and is released in doDispose.
 */
package yo.wallpaper.view2;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.FramebufferTexture;
import rs.lib.texture.Renderer;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

/**
 * Shows rows of another display object again somewhere else: the source is drawn into a texture
 * of the stage's size (as FadeDisplay does) and this shape shows the part of it from sourceY down,
 * as tall as the shape. The wallpaper views put it below the landscape to fill the strip that the
 * shift under the status bar leaves empty.
 */
public class LandscapeMirror extends TexturedShape {
    private final FramebufferTexture texture;
    private final Rectangle frame;
    private DisplayObjectContainer source;

    public LandscapeMirror(Renderer renderer) {
        // Math.max keeps the texture at least 1 by 1 when the stage still has zero width or
        // height.
        this(new FramebufferTexture(renderer.getTextureManager(), Math.max(1, renderer.stage.getWidth()), Math.max(1, renderer.stage.getHeight())));
    }

    private LandscapeMirror(FramebufferTexture texture) {
        this(texture, new Rectangle(0, 0, texture.getWidth(), texture.getHeight()));
    }

    private LandscapeMirror(FramebufferTexture texture, Rectangle frame) {
        super(new TextureRegion(texture, frame), true);
        this.texture = texture;
        // This is the same Rectangle instance passed to the TextureRegion, so setSourceY edits
        // that object rather than making a new one.
        this.frame = frame;
    }

    public void setSource(DisplayObjectContainer source) {
        this.source = source;
    }

    /**
     * The first source row shown; the frame is as wide and as tall as this shape.
     */
    public void setSourceY(float y) {
        frame.setX(0);
        frame.setY(y);
        frame.setWidth(getWidth());
        frame.setHeight(getHeight());
    }

    @Override
    protected void doDispose() {
        texture.dispose();
        super.doDispose();
    }
}
