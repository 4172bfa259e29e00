/*
 * Holds a photo as a textured shape, together with its depth and parallax textures and the current
 * parallax settings. The setters only store values; the shape's size is fixed at construction to
 * the photo texture's pixel size.
 */
package yo.lib.gl.stage.landscape.photo;

import rs.lib.texture.Renderer;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureRegion;
import rs.lib.texture.TexturedShape;

import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The photo of a photo landscape. Its parallax moves each pixel by the parallax offset, weighted
 * by the parallax map around the focus, within the parallax radius; quality -1 means the
 * renderer's default. The maps and the parallax values are the shader's input, which the
 * renderer's drawing takes (see Renderer).
 */
public class PhotoSprite extends TexturedShape {
	private final Renderer myRenderer;
	private final YoStageModel myStageModel;
	private final DepthInfo myDepthInfo;
	private final Texture myDepthTexture;
	private final Texture myParallaxTexture;
	/**
	 * -1 selects the renderer's default quality; any other value is stored as given.
	 */
	private int myParallaxQuality = -1;
	/**
	 * The parallax focus, offset and radius all start at 0 until a caller sets them.
	 */
	private float myParallaxFocus = 0;
	private float myParallaxOffsetX = 0;
	private float myParallaxOffsetY = 0;
	private float myParallaxRadiusX = 0;
	private float myParallaxRadiusY = 0;

	public PhotoSprite(Renderer renderer, YoStageModel stageModel, DepthInfo depthInfo, Texture photoTexture, Texture depthTexture, Texture parallaxTexture) {
		// The photo texture is wrapped in a TextureRegion that forms the shape's image.
		super(new TextureRegion(photoTexture, null), true);
		name = "photo";
		myRenderer = renderer;
		myStageModel = stageModel;
		myDepthInfo = depthInfo;
		myDepthTexture = depthTexture;
		myParallaxTexture = parallaxTexture;
		// Width and height come from the photo texture, so one shape unit equals one texture
		// pixel.
		setSize(photoTexture.getWidth(), photoTexture.getHeight());
	}

	public void setParallaxQuality(int value) {
		myParallaxQuality = value;
	}

	public void setParallaxFocus(float value) {
		myParallaxFocus = value;
	}

	/**
	 * Both components are always replaced together.
	 */
	public void setParallaxOffset(float x, float y) {
		myParallaxOffsetX = x;
		myParallaxOffsetY = y;
	}

	/**
	 * The radii are kept separate for x and y.
	 */
	public void setParallaxRadius(float x, float y) {
		myParallaxRadiusX = x;
		myParallaxRadiusY = y;
	}
}
