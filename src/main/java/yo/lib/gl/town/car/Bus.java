/*
 * Sets up a Car as the bus: its honk, a slower speed range and large wheels, plus headlight and
 * ground-light positions once the vehicle initialises.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;

/**
 * The town bus: long and slow.
 */
public class Bus extends Car {
	public Bus(StreetLife streetLife) {
		super(streetLife, "Bus");
		honkSoundNames = new String[]{"honk-02"};
		setSpeedRange(0.06f, 0.09f);
		setWheelRadius(12);
		randomise();
	}

	@Override
	protected void doInitVehicle() {
		addHeadlight(88, -30);
		setGroundLightPoint(20, 30);
	}
}
