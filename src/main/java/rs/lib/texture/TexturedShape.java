/*
 * Draws a texture region as a four-vertex quad with per-vertex colour. Vertex positions are kept
 * lazily in myVertices as x,y pairs, while myLights and myCovers each hold four floats per vertex:
 * multipliers starting at 1 and offsets starting at 0. updateColorTransform merges the parent's
 * composite colour transform with the shape's own and writes the result into all four vertices,
 * and the size setters rewrite the corners. The shape scales itself by the base texture's hack
 * scale unless told not to, and refuses to be added when its texture is not registered with its
 * texture manager.
 */
package rs.lib.texture;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import rs.lib.color2.ColorTransform;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;

public class TexturedShape extends DisplayObjectContainer {
    public static final int BLEND_NORMAL = 0;
    public static final int BLEND_SCREEN = 1;
    /**
     * Null is accepted only for ColorQuad, as the constructor enforces.
     */
    private TextureRegion texture;
    private float[] myLights;
    private float[] myCovers;
    /**
     * FILTER_DEFAULT (-1) defers to the base texture; see getFiltering.
     */
    private int filtering;
    /**
     * BLEND_NORMAL (0) or BLEND_SCREEN (1); every shape starts as normal.
     */
    private int blendMode;
    public static final int FILTER_DEFAULT = -1;
    public static final int FILTER_NEAREST = 0;
    public static final int FILTER_BILINEAR = 1;
    public static final int FILTER_TRILINEAR = 2;
    public static final Companion Companion = new Companion(null);
    private boolean keepAspectRatio;
	/**
	 * Four corners as x,y pairs, allocated by the first setVertexPosition call and null until
	 * then.
	 */
	private float[] myVertices;

    public TexturedShape(TextureRegion texture) {
        // Mask 2 marks skipHackScale as left out, so the hack scale is applied.
        this(texture, false, 2, null);
    }

    public TexturedShape(TextureRegion texture, boolean skipHackScale) {
        // Sixteen multipliers of 1, four per vertex, leave colours unchanged until a transform is
        // written.
        this.myLights = new float[]{1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
        // Sixteen zero offsets, four per vertex, paired with the multipliers above.
        this.myCovers = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
        this.filtering = -1;
        this.texture = texture;
        // A null texture is allowed only for ColorQuad; all other subclasses throw.
        if(!(this instanceof ColorQuad) && this.texture == null) {
            // The message carries the shape's name and, when a parent is set, the parent and its
            // name; otherwise the parent prints as null.
            StringBuilder message = (new StringBuilder()).append("texture is null, name=").append(this.name).append(", parent=");
            Object parentInfo;
            if(this.parent != null) {
                StringBuilder parentBuilder = (new StringBuilder()).append(this.parent).append("/");
                DisplayObjectContainer parent = this.parent;
                parentInfo = parentBuilder.append(parent.name).toString();
            } else {
                parentInfo = this.parent;
            }

            String text = message.append(parentInfo).toString();
            throw new RuntimeException(text);
        } else {
            this.blendMode = 0;
            this.myRenderable = true;
            TextureRegion region = this.texture;
            // With a texture and no skip request, both scales take the base texture's hack scale,
            // so a hack scale of 0.5 halves the drawn size.
            if(region != null && !skipHackScale) {
                float hackScale = region.getBaseTexture().getHackScale();
                this.setScaleX(hackScale);
                this.setScaleY(hackScale);
            }

        }
    }

    public TexturedShape(TextureRegion texture, boolean skipHackScale, int defaultMask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask means the caller left skipHackScale out, so false is used; with a mask
        // of 0 the given value is kept.
        this(texture, (defaultMask & 2) != 0 ? false : skipHackScale);
    }

    public final TextureRegion getTexture() {
        return this.texture;
    }

    public final void setTexture(TextureRegion texture) {
        this.texture = texture;
    }

    public float getWidth() {
        float width = 0.0F;
        TextureRegion region = this.texture;
        // The frame width times scaleX, taken as absolute so a mirrored scale still gives a
        // positive size: a 64-wide frame with scaleX -0.5 gives 32; 0 while the frame is unknown.
        Rectangle frame = region.getFrame();
        if(frame != null) {
            float scaled = frame.getWidth() * this.getScaleX();
            width = Math.abs(scaled);
        }

        return width;
    }

    public void setWidth(float width) {
        float ratio = 1.0F;
        if(this.keepAspectRatio && width != 0.0F) {
            // The height is rescaled by the new width over the current width, when the current
            // width is known.
            float currentWidth = this.getWidth();
            if(currentWidth != 0.0F) {
                ratio = width / currentWidth;
            }
        }

        float height = this.getHeight();
        // With keepAspectRatio, changing a width of 100 to 50 gives a ratio of 0.5, so a height of
        // 80 becomes 40; otherwise the ratio stays 1 and the height is kept.
        float scaledHeight = height * ratio;
        this.setVertexPosition(1, width, 0.0F);
        this.setVertexPosition(2, width, scaledHeight);
        this.setVertexPosition(3, 0.0F, scaledHeight);
    }

    public float getHeight() {
        float height = 0.0F;
        TextureRegion region = this.texture;
        // Frame height times scaleY as an absolute value, 0 while the frame is unknown.
        Rectangle frame = region.getFrame();
        if(frame != null) {
            float scaled = frame.getHeight() * this.getScaleY();
            height = Math.abs(scaled);
        }

        return height;
    }

    public void setHeight(float height) {
        // The current width comes from frame and scale, and the quad is rebuilt from the origin
        // with the given height.
        float width = this.getWidth();
        this.setVertexPosition(0, 0.0F, 0.0F);
        this.setVertexPosition(1, width, 0.0F);
        this.setVertexPosition(2, width, height);
        this.setVertexPosition(3, 0.0F, height);
    }

    public final float[] getMyLights() {
        return this.myLights;
    }

    public final void setMyLights(float[] myLights) {
        this.myLights = myLights;
    }

    public final float[] getMyCovers() {
        return this.myCovers;
    }

    public final void setMyCovers(float[] myCovers) {
        this.myCovers = myCovers;
    }

    public final int getBlendMode() {
        return this.blendMode;
    }

    public final void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final int getFiltering() {
        // Resolved as own setting, then the base texture's setting, then FILTER_NEAREST (0): own
        // -1 with texture -1 gives 0, own -1 with texture 2 gives 2, own 1 gives 1.
        int fallback = 0;
        int result = this.filtering;
        if(result == -1) {
            TextureRegion region = this.texture;
            if(region == null) {
                result = fallback;
            } else {
                Texture baseTexture = region.getBaseTexture();
                result = fallback;
                if(baseTexture.getFiltering() != -1) {
                    result = baseTexture.getFiltering();
                }
            }
        }

        return result;
    }

    public final boolean getKeepAspectRatio() {
        return this.keepAspectRatio;
    }

    public final void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public final float[] getMyVertices() {
        return this.myVertices;
    }

    public final void setMyVertices(float[] myVertices) {
        this.myVertices = myVertices;
    }

    public final void setVertexColorTransform(int index, float[] colorTransform) {
        // Vertex i uses slots 4i to 4i+3, so indices 0 to 3 fill the sixteen slots; transform
        // entries 0-3 become multipliers and 4-7 become offsets.
        index *= 4;
        this.myLights[index + 0] = colorTransform[0];
        this.myLights[index + 1] = colorTransform[1];
        this.myLights[index + 2] = colorTransform[2];
        this.myLights[index + 3] = colorTransform[3];
        this.myCovers[index + 0] = colorTransform[4];
        this.myCovers[index + 1] = colorTransform[5];
        this.myCovers[index + 2] = colorTransform[6];
        this.myCovers[index + 3] = colorTransform[7];
    }

    public final void setVertexPosition(int index, float x, float y) {
        // Vertex i uses slots 2i and 2i+1 of the eight-float array, so indices run from 0 to 3.
        if(this.myVertices == null) {
            this.myVertices = new float[8];
        }

        float[] vertices = this.myVertices;
        vertices[index * 2 + 0] = x;
        vertices = this.myVertices;
        vertices[index * 2 + 1] = y;
    }

    public final void setSize(float width, float height) {
        // Corners go in the order origin, (width, 0), (width, height), (0, height), the same order
        // the other size setters use.
        this.setVertexPosition(0, 0.0F, 0.0F);
        this.setVertexPosition(1, width, 0.0F);
        this.setVertexPosition(2, width, height);
        this.setVertexPosition(3, 0.0F, height);
    }

    @Override
    public boolean hitTest(float x, float y) {
        // A hit reported by the container counts first; otherwise the point is tested against the
        // frame's unscaled size in local coordinates.
        boolean hit = super.hitTest(x, y);
        boolean inside = false;
        if(hit) {
            inside = true;
        } else {
            float width = this.getWidth();
            float height = this.getHeight();
            TextureRegion region = this.texture;
            if(region != null) {
                Rectangle frame = region.getFrame();
                if(frame != null) {
                    width = frame.getWidth();
                    height = frame.getHeight();
                }
            }

            // Comparisons are strict, so edges fall outside: with a 10 by 10 frame, (5, 5) hits
            // while (0, 5) and (10, 5) miss.
            if(x > 0.0F && x < 0.0F + width && y > 0.0F && y < 0.0F + height) {
                inside = true;
            }
        }

        return inside;
    }

    public final float[] debugGetLights() {
        return this.myLights;
    }

    public final float[] debugGetCovers() {
        return this.myCovers;
    }

    public void setVertexColor(int index, int color) {
        // RGB is read from the low three bytes and the top byte is ignored: 0xFF8000 gives
        // multipliers 1.0, 128/255 ≈ 0.502 and 0, with alpha multiplier 1 and all offsets cleared.
        int base = index * 4;
        float[] lights = this.myLights;
        lights[base + 0] = (float)(color >>> 16 & 255) / 255.0F;
        lights[base + 1] = (float)(color >> 8 & 255) / 255.0F;
        lights[base + 2] = (float)(color & 255) / 255.0F;
        lights[base + 3] = 1.0F;
        float[] covers = this.myCovers;
        covers[base + 0] = 0.0F;
        covers[base + 1] = 0.0F;
        covers[base + 2] = 0.0F;
        covers[base + 3] = 0.0F;
    }

    @Override
    public void updateColorTransform() {
        float[] result = (float[])null;
        float[] parentTransform;
        if(this.parent != null) {
            DisplayObjectContainer parent = this.parent;
            parentTransform = parent.getCompositeColorTransform();
        } else {
            parentTransform = result;
        }

        // Three cases: with only a parent transform it is used directly and the own composite is
        // dropped; with both, they are concatenated into the composite; with no parent transform
        // the own transform, possibly null, is used.
        if(parentTransform != null) {
            if(this.myColorTransform == null) {
                this.setCompositeColorTransform((float[])null);
                result = parentTransform;
            } else {
                if(this.getCompositeColorTransform() == null) {
                    // The composite array is created once as identity and then reused as the
                    // output of concat.
                    float[] identity = ColorTransform.instance.createIdentity();
                    this.setCompositeColorTransform(identity);
                }

                result = ColorTransform.concat(this.myColorTransform, parentTransform, this.getCompositeColorTransform());
            }
        } else {
            result = this.myColorTransform;
            this.setCompositeColorTransform((float[])null);
        }

        this.myColorTransformInvalid = false;
        // A null result leaves the vertex colours as they were.
        if(result != null) {
            this.setVertexColorTransform(0, result);
            this.setVertexColorTransform(1, result);
            this.setVertexColorTransform(2, result);
            this.setVertexColorTransform(3, result);
        }

    }

    @Override
    protected void doAdded() {
        TextureRegion region = this.texture;
        if(region != null) {
            Texture baseTexture = region.getBaseTexture();
            // A base texture its manager does not hold makes adding throw, with its path, disposed
            // flag and hash followed by one line per registered texture for comparison.
            if(!baseTexture.getTextureManager().hasTexture(baseTexture)) {
                ArrayList<Texture> textures = baseTexture.getTextureManager().getTextures();
                String list = "";
                int size = textures.size();

                for(int i = 0; i < size; ++i) {
                    Texture item = textures.get(i);
                    StringBuilder line = (new StringBuilder()).append("texture, path=").append(item.getPath()).append(", hash=");
                    int itemHash = item.hashCode();
                    list = list + line.append(itemHash).append("\n");
                }

                StringBuilder header = (new StringBuilder()).append("texture is not registered, texture.path=").append(baseTexture.getPath()).append(", disposed=").append(baseTexture.isDisposed()).append(", baseTexture=");
                int baseHash = baseTexture.hashCode();
                list = header.append(baseHash).toString() + "\n" + "textures...\n" + list;
                throw new RuntimeException(list);
            }
        }

        super.doAdded();
    }

    @Override
    public boolean wantHitTest() {
        // Shapes always take part in hit testing.
        return true;
    }

    /**
     * Holder for the static Companion field; it has no other members.
     */
    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
