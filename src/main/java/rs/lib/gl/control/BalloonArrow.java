/*
 * Lays out two children: a ColorQuad body and the given pointer shape. Offset and align changes
 * only invalidate; doLayout, which runs afterwards, sizes the body and then flips and places the
 * pointer. Both children always take the same colour.
 */
package rs.lib.gl.control;

import rs.lib.gl.ui.UiContainer;
import rs.lib.texture.ColorQuad;
import rs.lib.texture.TexturedShape;

/**
 * The skin of a balloon: a filled body of the balloon's size and a pointer (the body of the
 * arrow) on the side of the thing the balloon points at. With ALIGN_BELOW the balloon is below its
 * anchor and the pointer sits on its top edge, pointing up; with ALIGN_ABOVE it sits on the bottom
 * edge, mirrored to point down. The pointer is placed by its pivot at offsetX.
 */
public class BalloonArrow extends UiContainer {
	private final ColorQuad fill = new ColorQuad();
	private final TexturedShape pointer;
	private float offsetX;
	private int align = Tooltip.ALIGN_BELOW;

	public BalloonArrow(TexturedShape pointer) {
		this.pointer = pointer;
		addChild(fill);
		addChild(pointer);
	}

	public TexturedShape getBody() {
		return pointer;
	}

	@Override
	public void setColor(int color) {
		fill.setColor(color);
		pointer.setColor(color);
	}

	public void setOffsetX(float value) {
		if (offsetX == value) return;
		offsetX = value;
		invalidate();
	}

	public void setAlign(int value) {
		if (align == value) return;
		align = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		fill.setSize(myWidth, myHeight);
		pointer.setX(offsetX);
		float h = pointer.getHeight();
		if (align == Tooltip.ALIGN_ABOVE) {
			// Math.abs keeps the sign from toggling on every layout: the scale is made negative
			// for above and positive for below, whatever it was before.
			pointer.setScaleY(-Math.abs(pointer.getScaleY()));
			// With body height 40 and pointer height 10, y is 50 here and -10 below, mirror images
			// across the body's middle.
			pointer.setY(myHeight + h);
		} else {
			pointer.setScaleY(Math.abs(pointer.getScaleY()));
			pointer.setY(-h);
		}
	}
}
