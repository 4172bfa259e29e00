/*
 * A "forest_mc" part that adds one PineTreePart as its child when constructed.
 */
package yo.lib.gl.mediterranean;

import yo.lib.gl.pine.PineTreePart;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The pines of the shore, swaying in the wind.
 */
public class PineForestPart extends LandscapePart {
	public PineForestPart() {
		super("forest_mc");
		add(new PineTreePart());
	}
}
