/*
 * A static object named streetSign at distance 300, without the snow cover flag.
 */
package yo.lib.gl.newyear;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The street name plate and the road signs.
 */
public class StreetSignPart extends StaticObjectPart {
	public StreetSignPart() {
		super("streetSign", 300);
	}
}
