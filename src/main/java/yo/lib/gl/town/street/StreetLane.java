/*
 * Holds one lane of a car street as fixed values: its street, its depth span and its driving
 * direction.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.town.car.CarStreet;

/**
 * One lane of a car street: vehicles on it drive in its direction (1 left, 2 right) at a depth
 * between z1 and z2.
 */
public class StreetLane {
	public final CarStreet street;
	public final float z1;
	public final float z2;
	public final int direction;

	public StreetLane(CarStreet street, float z1, float z2, int direction) {
		this.street = street;
		this.z1 = z1;
		this.z2 = z2;
		this.direction = direction;
	}
}
