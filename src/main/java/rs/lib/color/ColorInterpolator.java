/*
 * Lets Interpolator2 blend color keys: each pair of neighbouring values is unboxed as Integer and
 * mixed channel by channel by ColorUtil.lerp with the weight u.
 */
package rs.lib.color;

import rs.lib.EraserHost;
import rs.lib.Interpolator2;

/**
 * Interpolates colors (Integer 0xRRGGBB values) between the keys, channel by channel.
 */
public class ColorInterpolator extends Interpolator2 {

	public ColorInterpolator(EraserHost[] input) {
		super(input);
	}

	@Override
	protected Object doInterpolate(float u, Object vb, Object vf) {
		return ColorUtil.lerp((Integer)vb, (Integer)vf, u);
	}
}
