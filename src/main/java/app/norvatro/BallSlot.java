/*
 * Two public fields with no behaviour; the owner sets and reads them directly.
 */
package app.norvatro;

import rs.lib.texture.TexturedShape;

/**
 * A spare ball shown under the score, spinning at its own speed in radians per millisecond.
 */
public class BallSlot {
	public TexturedShape view;
	public float speed;
}
