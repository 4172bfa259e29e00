/*
 * Configures the shared street booth behaviour with fixed hours and the garland flag; all of the
 * logic lives in StreetBoothPart.
 */
package yo.lib.gl.newyear;

import yo.lib.gl.village.BoothConfig;
import yo.lib.gl.village.StreetBoothPart;

/**
 * The kiosk of the street: lit in the dark from 7 to 23, with a New Year garland.
 */
public class BoothPart extends StreetBoothPart {
	public BoothPart(String name) {
		super(name, new BoothConfig(7, 23, null, true));
	}
}
