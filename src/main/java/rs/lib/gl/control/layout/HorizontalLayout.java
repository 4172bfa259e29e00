/*
 * Sets the inherited direction to horizontal, which is also the base class default.
 */
package rs.lib.gl.control.layout;

/**
 * A line of children from left to right.
 */
public class HorizontalLayout extends LayoutAlgorithm {
	public HorizontalLayout() {
		direction = DIRECTION_HORIZONTAL;
	}
}
