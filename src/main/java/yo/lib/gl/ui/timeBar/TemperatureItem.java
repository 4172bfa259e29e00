/*
 * A plain pair the time bar fills in: a temperature and the x of its label, both public and
 * writable.
 */
package yo.lib.gl.ui.timeBar;

/**
 * A temperature label of the time bar: the temperature and the x where its label is centred.
 */
public class TemperatureItem {
	public float temperature;
	public float x;

	public TemperatureItem(float temperature, float x) {
		this.temperature = temperature;
		this.x = x;
	}
}
