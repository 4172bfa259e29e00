/*
 * A static object named streetDecor at distance 250, with the snowInWinter flag set so that it
 * takes the winter look.
 */
package yo.lib.gl.newyear;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The lamp posts, benches and bins of the street, snowed over in winter.
 */
public class StreetDecorPart extends StaticObjectPart {
	public StreetDecorPart() {
		super("streetDecor", 250);
		snowInWinter = true;
	}
}
