/*
 * Same pattern as ExtraPart but farther away: the "extra2_mc" symbol at distance 280, with
 * snowInWinter turned on.
 */
package yo.lib.gl.landscapes.airport.extra2;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The fuel tanks and service buildings farther away, snowed over in winter.
 */
public class ExtraPart2 extends StaticObjectPart {
	public ExtraPart2() {
		super("extra2_mc", 280);
		snowInWinter = true;
	}
}
