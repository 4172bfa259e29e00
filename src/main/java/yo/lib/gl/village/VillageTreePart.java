/*
 * Wraps the tree_mc symbol in a StaticObjectPart, passing 200 to the base constructor, and sets
 * snowInWinter.
 */
package yo.lib.gl.village;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The trees between the houses, snowed over in winter.
 */
public class VillageTreePart extends StaticObjectPart {
	public VillageTreePart() {
		super("tree_mc", 200);
		snowInWinter = true;
	}
}
