/*
 * Maps a wind speed in m/s to a sea colour by giving ColorInterpolator four stops, keyed at 0, 5,
 * 12 and 20 m/s.
 */
package yo.lib.gl.effects.water;

import rs.lib.EraserHost;
import rs.lib.color.ColorInterpolator;

/**
 * Colour of the sea by the wind's speed in m/s: deep blue-green when calm, grey-green in a
 * storm.
 */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
	public WindToWaterColorInterpolatorForSea() {
		super(new EraserHost[] {
			new EraserHost(0, 0x2d6f8e),
			new EraserHost(5, 0x3b7489),
			new EraserHost(12, 0x4d6e74),
			new EraserHost(20, 0x5d6b6a)
		});
	}
}
