/*
 * Holds the men standing at a gate.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import yo.lib.gl.town.man.Man;

/**
 * A gate (a door, a passage) a man goes through: he stands at the gate's x, z and direction and is
 * kept by the gate, not by the street life.
 */
public class GateLocation extends StreetLocation {
	public final ArrayList<Man> men = new ArrayList<>();

	/**
	 * Only the values the location actually sets are applied. A man added twice gets them applied
	 * again but is listed once.
	 */
	public void add(Man man) {
		if (!Float.isNaN(z)) man.setWorldZ(z);
		if (!Float.isNaN(x)) man.setScreenX(x);
		if (direction != 0) man.setDirection(direction);
		if (!men.contains(man)) men.add(man);
	}
}
