/*
 * Gives ColorInterpolator seven stops, from the deepest twilight elevation up to full daylight.
 */
package yo.lib.gl.stage.model.light;

import rs.lib.EraserHost;
import rs.lib.color.ColorInterpolator;

/**
 * Colour of the light that falls on the landscape, by the sun's elevation in degrees: full white
 * by day, warm at sunrise and sunset, bluish in twilight and dim blue at night.
 */
public class SunlightColorInterpolator extends ColorInterpolator {
	public SunlightColorInterpolator() {
		// Each EraserHost takes an elevation in degrees and a colour. The entries run from -18 up
		// to 12.
		super(new EraserHost[] {
			new EraserHost(-18, 0x262f45),
			new EraserHost(-10, 0x39435e),
			new EraserHost(-5, 0x6c6e8a),
			new EraserHost(-1, 0xb07c6c),
			new EraserHost(2, 0xe0a070),
			new EraserHost(6, 0xf6d8b0),
			new EraserHost(12, 0xffffff)
		});
	}
}
