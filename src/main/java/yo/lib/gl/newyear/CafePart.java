/*
 * Places the cafe as a static object at distance 300 and derives two chair spots from its table
 * location for the figures that sit there.
 */
package yo.lib.gl.newyear;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.street.StreetLocation;

/**
 * The street cafe: its table stands at the spot, with a chair on each side where a man may sit,
 * the two facing each other.
 */
public class CafePart extends StaticObjectPart {
	private final StreetLocation mySpot;

	public CafePart(String name, StreetLocation spot) {
		super(name, 300);
		mySpot = spot;
	}

	/**
	 * The chairs left and right of the table, new ones on each call.
	 */
	public CafeChairLocation[] getChairPair() {
		// The chair offset is 25 vector units scaled to the view: at a vector scale of 2, a table
		// at x 100 gives chairs at 50 and 150, both at the table's z.
		float d = 25 * getVectorScale();
		CafeChairLocation left = new CafeChairLocation();
		left.x = mySpot.x - d;
		left.z = mySpot.z;
		left.direction = 2;
		CafeChairLocation right = new CafeChairLocation();
		right.x = mySpot.x + d;
		right.z = mySpot.z;
		right.direction = 1;
		return new CafeChairLocation[]{left, right};
	}
}
