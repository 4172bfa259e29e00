/*
 * A static object placed at distance 2000, with the snowInWinter flag set in the constructor.
 */
package yo.lib.gl.newyear;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The far district by the lakes, beyond the town, snowed over in winter.
 */
public class OzerkiPart extends StaticObjectPart {
	public OzerkiPart(String name) {
		super(name, 2000);
		snowInWinter = true;
	}
}
