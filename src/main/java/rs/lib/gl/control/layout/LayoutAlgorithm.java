/*
 * Measures the children in one pass, picks the container size from the input or the content, then
 * places each child with place() in a second pass. The result holds only the container size.
 * Subclasses override layout() and reuse alignX, alignY and place.
 */
package rs.lib.gl.control.layout;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.gl.util.DisplayUtil;

/**
 * Places children one after another in a line, left to right (direction 1) or top to bottom
 * (direction 2), with a gap between them, inside the padding.
 * <p>
 * The align code picks one of the nine anchors of a 3 x 3 grid, read row by row: 1 top left,
 * 2 top center, 3 top right, 4 middle left, 5 center, 6 middle right, 7 bottom left, 8 bottom
 * center, 9 bottom right. Along the line it places the whole line within a container larger than
 * the content; across the line it places each child within the line's thickness. For example a
 * horizontal line with code 2 centers the line in the width and puts every child at the top.
 * <p>
 * The container takes the size it asked for; a side it left open (NaN), or every side with
 * wrapContent, takes the content's size plus padding.
 */
public class LayoutAlgorithm {
	public static final int DIRECTION_HORIZONTAL = 1;
	public static final int DIRECTION_VERTICAL = 2;

	public boolean wrapContent = false;
	/**
	 * Any value other than DIRECTION_VERTICAL lays out horizontally.
	 */
	protected int direction = DIRECTION_HORIZONTAL;
	protected float gap = 0;
	protected float paddingLeft = 0;
	protected float paddingTop = 0;
	protected float paddingRight = 0;
	protected float paddingBottom = 0;
	protected int align = 1;

	public void setDirection(int value) {
		direction = value;
	}

	public void setGap(float value) {
		gap = value;
	}

	public void setPadding(float value) {
		paddingLeft = value;
		paddingTop = value;
		paddingRight = value;
		paddingBottom = value;
	}

	public void setPaddingLeft(float value) {
		paddingLeft = value;
	}

	public void setPaddingTop(float value) {
		paddingTop = value;
	}

	public void setPaddingRight(float value) {
		paddingRight = value;
	}

	public void setPaddingBottom(float value) {
		paddingBottom = value;
	}

	public void setAlign(int value) {
		align = value;
	}

	/**
	 * 0 for left, 0.5 for center, 1 for right.
	 */
	protected float alignX() {
		// The column of the code: align 6 gives (5 % 3) / 2 = 1, the right edge.
		return ((align - 1) % 3) / 2f;
	}

	/**
	 * 0 for top, 0.5 for middle, 1 for bottom.
	 */
	protected float alignY() {
		// The row of the code: align 6 gives (5 / 3) / 2 = 0.5, the middle.
		return ((align - 1) / 3) / 2f;
	}

	public void layout(ArrayList<DisplayObject> children, LayoutInput input, LayoutResult result) {
		boolean horizontal = direction != DIRECTION_VERTICAL;
		int n = children.size();
		float length = 0;
		float thickness = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			float w = DisplayUtil.INSTANCE.getWidth(child);
			float h = DisplayUtil.INSTANCE.getHeight(child);
			// length sums the sizes along the line, and thickness keeps the largest size across
			// it.
			length += horizontal ? w : h;
			thickness = Math.max(thickness, horizontal ? h : w);
		}
		// Gaps go only between children: three children get two gaps, and zero or one child gets
		// none.
		if (n > 1) length += gap * (n - 1);

		float contentWidth = (horizontal ? length : thickness) + paddingLeft + paddingRight;
		float contentHeight = (horizontal ? thickness : length) + paddingTop + paddingBottom;
		float width = wrapContent || Float.isNaN(input.width) ? contentWidth : input.width;
		float height = wrapContent || Float.isNaN(input.height) ? contentHeight : input.height;
		float innerWidth = width - paddingLeft - paddingRight;
		float innerHeight = height - paddingTop - paddingBottom;

		float pos;
		float lineThickness;
		if (horizontal) {
			// Free space is clamped at 0, so content wider than the container starts at the
			// padding and overflows at the far end. Children 40 and 60 wide with gap 10 give
			// length 110, and in an inner width of 200 with align 2 the line starts 45 in.
			pos = paddingLeft + Math.max(0, innerWidth - length) * alignX();
			// Across the line, children align within the larger of the tallest child and the inner
			// height.
			lineThickness = Math.max(thickness, innerHeight);
		} else {
			pos = paddingTop + Math.max(0, innerHeight - length) * alignY();
			lineThickness = Math.max(thickness, innerWidth);
		}
		for (int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			float w = DisplayUtil.INSTANCE.getWidth(child);
			float h = DisplayUtil.INSTANCE.getHeight(child);
			if (horizontal) {
				place(child, pos, paddingTop + (lineThickness - h) * alignY());
				pos += w + gap;
			} else {
				place(child, paddingLeft + (lineThickness - w) * alignX(), pos);
				pos += h + gap;
			}
		}
		result.width = width;
		result.height = height;
	}

	/**
	 * Puts the child's top left corner at (left, top), whatever its pivot.
	 */
	protected static void place(DisplayObject child, float left, float top) {
		// Pivot times scale is how far the pivot lies from the left edge, so pivot 10 at scale 2
		// puts x at left + 20. Flooring keeps children on whole pixels.
		child.setX((float) Math.floor(left + child.getPivotX() * child.getScaleX()));
		child.setY((float) Math.floor(top + child.getPivotY() * child.getScaleY()));
	}
}
