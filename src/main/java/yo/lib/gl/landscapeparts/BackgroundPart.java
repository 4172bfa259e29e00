/*
 * A static part that shows the "background_mc" symbol at distance 2000, with snowInWinter turned
 * on in the constructor.
 */
package yo.lib.gl.landscapeparts;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The far hills behind the town ("background_mc"), snowy in winter.
 */
public class BackgroundPart extends StaticObjectPart {
	private static final float DISTANCE = 2000;

	public BackgroundPart() {
		super("background_mc", DISTANCE);
		snowInWinter = true;
	}
}
