/*
 * Wraps the fence_mc symbol in a StaticObjectPart, passing 200 to the base constructor, and sets
 * snowInWinter.
 */
package yo.lib.gl.village;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The village fence, snowed over in winter.
 */
public class VillageFencePart extends StaticObjectPart {
	public VillageFencePart() {
		super("fence_mc", 200);
		snowInWinter = true;
	}
}
