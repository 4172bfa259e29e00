/*
 * A shared instance that maps sun elevation in degrees to an RGB colour through four keys from -2
 * to 20. The blend between keys is left to ColorInterpolator.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.EraserHost;
import rs.lib.color.ColorInterpolator;

/**
 * Colour of the sun's disc by its elevation: red at the horizon, white-yellow high up.
 */
public class SunColorInterpolator extends ColorInterpolator {
	public static final SunColorInterpolator instance = new SunColorInterpolator();

	private SunColorInterpolator() {
		super(new EraserHost[] {
			new EraserHost(-2, 0xff5a2a),
			new EraserHost(2, 0xff8c3c),
			new EraserHost(8, 0xffd890),
			new EraserHost(20, 0xfffbe8)
		});
	}
}
