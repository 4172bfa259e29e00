/*
 * A part named "runway_mc" that creates one Airport child for "airport_mc" in its constructor and
 * exposes it through getPart.
 */
package yo.lib.gl.landscapes.airport.planes;

import yo.lib.gl.airport2.Airport;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The runway of the airport landscape, where the Airport launches its planes.
 */
public class AirportPart extends LandscapePart {
	private Airport myAirport;

	public AirportPart() {
		super("runway_mc");
		myAirport = new Airport("airport_mc", null);
		add(myAirport);
	}

	public Airport getPart() {
		return myAirport;
	}
}
