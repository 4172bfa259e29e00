/*
 * A singleton with two keys: at elevation 0 the diameter is 1.2 times DEFAULT_SUN_DIAMETER, and at
 * 15 it is the default. doInterpolate blends linearly, so at 7.5 the diameter is 1.1 times the
 * default.
 */
package yo.lib.gl.stage.sky.model;

import rs.lib.EraserHost;
import rs.lib.Interpolator2;

/**
 * Diameter of the sun's disc by its elevation: it looks larger near the horizon.
 */
public class SunDiameterInterpolator extends Interpolator2 {
	public static final SunDiameterInterpolator instance = new SunDiameterInterpolator();

	private SunDiameterInterpolator() {
		super(new EraserHost[] {
			new EraserHost(0, SkyModel.DEFAULT_SUN_DIAMETER * 1.2f),
			new EraserHost(15, SkyModel.DEFAULT_SUN_DIAMETER)
		});
	}

	@Override
	protected Object doInterpolate(float u, Object vb, Object vf) {
		return (Float) vb + ((Float) vf - (Float) vb) * u;
	}
}
