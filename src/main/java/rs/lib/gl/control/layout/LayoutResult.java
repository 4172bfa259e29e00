/*
 * Filled in by every layout() call with the width and height the container should take.
 */
package rs.lib.gl.control.layout;

/**
 * The size a layout gave its container.
 */
public class LayoutResult {
	public float width;
	public float height;
}
