/*
 * A singleton with two keys: at elevation 0 the diameter is 1.25 times DEFAULT_MOON_DIAMETER, and
 * at 15 it is the default. doInterpolate blends linearly, so at 7.5 it is 1.125 times.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.EraserHost;
import rs.lib.Interpolator2;

/**
 * Diameter of the moon's disc by its elevation: it looks larger near the horizon.
 */
public class MoonDiameterInterpolator extends Interpolator2 {
	public static final MoonDiameterInterpolator instance = new MoonDiameterInterpolator();

	private MoonDiameterInterpolator() {
		super(new EraserHost[] {
			new EraserHost(0, SkyModel.DEFAULT_MOON_DIAMETER * 1.25f),
			new EraserHost(15, SkyModel.DEFAULT_MOON_DIAMETER)
		});
	}

	@Override
	protected Object doInterpolate(float u, Object vb, Object vf) {
		return (Float) vb + ((Float) vf - (Float) vb) * u;
	}
}
