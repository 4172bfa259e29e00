/*
 * Keeps the yacht's depth and its own scale, and reflectZ combines them with the projector to
 * size, mirror and lift the body. Without a projector, the body keeps scale myScale and y 0.
 * setWorldZ only stores the depth, so reflectZ must be called afterwards for the body to move.
 */
package yo.lib.gl.sea;

import rs.lib.Projector;
import rs.lib.display.DisplayObject;
import rs.lib.gl.sprite.Sprite;
import rs.lib.texture.TexturedShape;

/**
 * A yacht on the sea: at its depth (worldZ) the sea's projector makes it smaller and lifts it
 * towards the horizon. The wind drives it (xSpeed, pixels per second) and it faces where it sails.
 */
public class Yacht extends Sprite {
	private Projector myProjector;
	private float myWorldZ = 0;
	private float myScale = 1;

	public Yacht(TexturedShape body) {
		super(body);
		setWidth(body.getWidth());
	}

	public void setProjector(Projector value) {
		myProjector = value;
		reflectZ();
	}

	public float getWorldZ() {
		return myWorldZ;
	}

	public void setWorldZ(float value) {
		myWorldZ = value;
	}

	public void setScale(float value) {
		myScale = value;
		reflectZ();
	}

	/**
	 * Brings the size and the height of the body in line with the depth.
	 */
	public void reflectZ() {
		DisplayObject body = getContent();
		float scale = myScale * (myProjector != null ? myProjector.zToScale(myWorldZ) : 1);
		// Mirroring is done with a negative x scale, so a flipped yacht at scale 0.5 gets scaleX
		// -0.5 and scaleY 0.5.
		body.setScaleX(isFlipX() ? -scale : scale);
		body.setScaleY(scale);
		body.setY(myProjector != null ? myProjector.worldYToScreenY(0, myWorldZ) : 0);
	}

	public void setScreenX(float value) {
		setWorldX(value);
	}

	/**
	 * The speed the wind gives the yacht, negative to the left.
	 */
	public void setWindFactor(float value) {
		xSpeed = value;
		setFlipX(value < 0);
	}
}
