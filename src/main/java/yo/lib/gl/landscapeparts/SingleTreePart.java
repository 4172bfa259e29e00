/*
 * A static part at distance 500 whose symbol name comes from the caller, with snowInWinter turned
 * on.
 */
package yo.lib.gl.landscapeparts;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The lone tree in front of the houses, snowy in winter.
 */
public class SingleTreePart extends StaticObjectPart {
	private static final float DISTANCE = 500;

	public SingleTreePart(String name) {
		super(name, DISTANCE);
		snowInWinter = true;
	}
}
