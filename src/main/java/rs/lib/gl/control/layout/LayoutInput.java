/*
 * Both sides start as NaN, so a fresh input leaves the whole size to the content.
 */
package rs.lib.gl.control.layout;

/**
 * The size a container asks its layout for; NaN leaves that side to the content.
 */
public class LayoutInput {
	public float width = Float.NaN;
	public float height = Float.NaN;
}
