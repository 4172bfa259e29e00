/*
 * Wraps an image in a square control, large enough for the image to turn in.
 */
package yo.lib.gl.ui;

import rs.lib.gl.control.Control;
import rs.lib.texture.TexturedShape;

/**
 * An arrow image turned around its centre to a direction in radians. The control is a square
 * that holds the arrow in any direction.
 */
public class ArrowControl extends Control {
	private final TexturedShape myImage;

	public ArrowControl(TexturedShape image) {
		myImage = image;
		float w = image.getWidth();
		float h = image.getHeight();
		float side = Math.max(w, h);
		image.setPivotX(w / 2);
		image.setPivotY(h / 2);
		// Example: a 20 by 40 image gets a side of 40 and its centre at (20, 20), so it still fits
		// when turned a quarter turn.
		image.setX(side / 2);
		image.setY(side / 2);
		addChild(image);
		setSizeInternal(side, side, true);
	}

	public void setDirection(float radians) {
		myImage.setRotation(radians);
	}

	public TexturedShape getImage() {
		return myImage;
	}
}
