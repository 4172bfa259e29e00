/*
 * Holds a bench's depth and the screen height of its seats, and decides from the stage's current
 * weather whether men may sit on it.
 */
package yo.lib.gl.town.bench;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A bench of the street at depth z, its seats at screen y seatScreenY. Men sit on it only while
 * the weather is good.
 */
public class BenchPart extends LandscapePart {
	private static final float MIN_TEMPERATURE = 5;
	public float z;
	public float seatScreenY;

	public BenchPart(String id, float z, float seatScreenY) {
		super(id);
		this.z = z;
		this.seatScreenY = seatScreenY;
	}

	/**
	 * Dry and at least MIN_TEMPERATURE degrees; an unknown temperature does not spoil it.
	 */
	public boolean isGoodCondition() {
		MomentWeather weather = stageModel.getWeather();
		if (weather.sky.precipitation.isPrecipitation()) return false;
		float temperature = weather.temperature.getValue();
		// A NaN temperature counts as good, so a missing reading never keeps men off; for example
		// 4.9 gives false and 5 gives true.
		return Float.isNaN(temperature) || temperature >= MIN_TEMPERATURE;
	}
}
