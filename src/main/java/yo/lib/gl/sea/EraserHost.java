/*
 * A static object for the horizon_mc symbol at distance 1500.
 */
package yo.lib.gl.sea;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The far line of the sea at the horizon, in the colour of the air far away.
 */
public class EraserHost extends StaticObjectPart {
	public EraserHost() {
		super("horizon_mc", 1500);
	}
}
