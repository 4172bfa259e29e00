/*
 * Runs the inherited line layout and then shifts every placed child. The offsets never change the
 * reported size.
 */
package rs.lib.gl.control.layout;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;

/**
 * A line of children from left to right whose whole content is shifted by an offset, with a
 * margin added below it.
 */
public class ContentLayout extends LayoutAlgorithm {
	private float offsetX = 0;
	private float offsetY = 0;
	private float bottomMargin = 0;

	public void setOffsetX(float value) {
		offsetX = value;
	}

	public void setOffsetY(float value) {
		offsetY = value;
	}

	public void setBottomMargin(float value) {
		bottomMargin = value;
	}

	@Override
	public void layout(ArrayList<DisplayObject> children, LayoutInput input, LayoutResult result) {
		super.layout(children, input, result);
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			// The shift comes after place() has floored the positions, so fractional offsets leave
			// fractional positions.
			child.setX(child.getX() + offsetX);
			child.setY(child.getY() + offsetY);
		}
		// The margin is added only when the height came from the content; an explicit input height
		// is kept as given.
		if (wrapContent || Float.isNaN(input.height)) result.height += bottomMargin;
	}
}
