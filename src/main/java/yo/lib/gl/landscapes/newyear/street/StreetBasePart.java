/*
 * doInit registers five roads with its parent, which must be a StreetLife because of the cast, and
 * fixes cafeSpot. Every road spans x from 0 to 2400 vector units and gets its own z band. Each
 * CarStreet also takes a lane count as its last argument.
 */
package yo.lib.gl.landscapes.newyear.street;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * The pavement and the roads of the New Year street. On init it lays out the roads of its parent
 * street life, nearest first: the two-lane avenue (0), the near pavement (1), the square before
 * the cafe (2), the side street (3) and the far street of the buses (4). cafeSpot is where the
 * cafe's table stands. Positions and depths are in vector units times the vector scale.
 */
public class StreetBasePart extends LandscapePart {
	public final StreetLocation cafeSpot = new StreetLocation();

	public StreetBasePart() {
		super("streetBase");
	}

	@Override
	protected void doInit() {
		float s = getVectorScale();
		float w = 2400 * s;
		StreetLife life = (StreetLife) myParent;
		// Example: at vector scale 0.5 the avenue runs from x 0 to 1200 with z from 100 to 130.
		life.addRoad(new CarStreet(0, w, 200 * s, 260 * s, 2));
		life.addRoad(new Street(0, w, 270 * s, 290 * s));
		life.addRoad(new Street(0, w, 300 * s, 340 * s));
		life.addRoad(new CarStreet(0, w, 400 * s, 420 * s, 1));
		life.addRoad(new CarStreet(0, w, 500 * s, 520 * s, 1));
		cafeSpot.x = 1300 * s;
		cafeSpot.z = 320 * s;
	}
}
