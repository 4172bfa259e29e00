/*
 * Sets up a Car as the taxi: two honks to pick from, a fixed tint and its wheel size, plus
 * headlight and ground-light positions applied when the vehicle initialises.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.StreetLife;

/**
 * The yellow taxi.
 */
public class Taxi extends Car {
	public Taxi(StreetLife streetLife) {
		super(streetLife, "Taxi");
		honkSoundNames = new String[]{"honk-01", "honk-02"};
		setColor(0xF2C200);
		setWheelRadius(9);
		randomise();
	}

	@Override
	protected void doInitVehicle() {
		addHeadlight(48, -24);
		setGroundLightPoint(20, 24);
	}
}
