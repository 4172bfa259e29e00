/*
 * Sets the inherited direction to vertical; all placement is done by the base line layout.
 */
package rs.lib.gl.control.layout;

/**
 * A column of children from top to bottom.
 */
public class VerticalLayout extends LayoutAlgorithm {
	public VerticalLayout() {
		direction = DIRECTION_VERTICAL;
	}
}
