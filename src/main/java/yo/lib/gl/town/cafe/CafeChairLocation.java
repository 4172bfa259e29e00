/*
 * Adds to a street location a public field for the man who occupies that chair.
 */
package yo.lib.gl.town.cafe;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLocation;

/**
 * A chair of the cafe: where a man sits (x, y, z, facing direction), and who sits there.
 */
public class CafeChairLocation extends StreetLocation {
	public Man man;
}
