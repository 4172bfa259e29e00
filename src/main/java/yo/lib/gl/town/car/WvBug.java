/*
 * Sets up a Car as the small car: one honk and small wheels, plus headlight and ground-light
 * positions applied when the vehicle initialises.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;

/**
 * The little beetle car.
 */
public class WvBug extends Car {
	public WvBug(StreetLife streetLife) {
		super(streetLife, "WvBug");
		honkSoundNames = new String[]{"honk-01"};
		setWheelRadius(8);
		randomise();
	}

	@Override
	protected void doInitVehicle() {
		addHeadlight(38, -24);
		setGroundLightPoint(20, 24);
	}
}
