/*
 * Builds a vehicle street whose depth span is cut into equal lanes, with the direction value
 * alternating by lane index.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLane;

/**
 * A street for vehicles, its depth span split into lanes. With two lanes the nearer one (z1 up to
 * the middle) goes right and the farther one goes left; Vehicle mirrors the directions where the
 * traffic keeps left. A single lane goes right.
 */
public class CarStreet extends Street {
	public final StreetLane[] lanes;

	public CarStreet(float x1, float x2, float z1, float z2, int laneCount) {
		super(x1, x2, z1, z2);
		lanes = new StreetLane[laneCount];
		float laneDepth = (z2 - z1) / laneCount;
		for (int i = 0; i < laneCount; i++) {
			// Even-indexed lanes get direction value 2 and odd ones 1; for example z1 0, z2 100
			// and two lanes give depths 0..50 and 50..100.
			lanes[i] = new StreetLane(this, z1 + laneDepth * i, z1 + laneDepth * (i + 1), i % 2 == 0 ? 2 : 1);
		}
	}
}
