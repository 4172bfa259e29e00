/*
 * A static part for the "backLand_mc" symbol at distance 1500, with snowInWinter turned on.
 */
package yo.lib.gl.mediterranean;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The far hills across the bay, the land farthest from the viewer, snowed over in winter.
 */
public class ForecastWidget extends StaticObjectPart {
	public ForecastWidget() {
		super("backLand_mc", 1500);
		snowInWinter = true;
	}
}
