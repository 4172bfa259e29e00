/*
 * A static part for the "extra_mc" symbol at distance 250, with snowInWinter turned on.
 */
package yo.lib.gl.landscapes.airport.extra;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The hangars and the control tower beside the runway, snowed over in winter.
 */
public class ExtraPart extends StaticObjectPart {
	public ExtraPart() {
		super("extra_mc", 250);
		snowInWinter = true;
	}
}
