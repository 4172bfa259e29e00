/*
 * Samples a gradient of ColorFill stops at one ratio, blending the color with ColorUtil.lerp and
 * the alpha linearly.
 */
package rs.lib.color.spec;

import java.util.ArrayList;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtil;

public class ColorGradients {

	/**
	 * Color and alpha of the gradient at the given ratio (0..255), written to result. Below the
	 * first stop the first stop is taken, past the last stop the last one. ColorFill alpha (0..100)
	 * becomes 0..1. Returns null for a null or empty gradient.
	 */
	static public AlphaColor interpolate(ArrayList<ColorFill> gradient, float ratio, AlphaColor result) {
		if (gradient == null || gradient.size() == 0) {
			return null;
		}
		ColorFill from = gradient.get(0);
		ColorFill to = from;
		int n = gradient.size();
		// Stops at the first stop whose ratio is at least the one sought. Stops at 0, 128 and 255
		// with ratio 64 give from 0, to 128 and k = 0.5. With stops in ascending order, to.ratio
		// is above from.ratio, so k never divides by zero.
		for (int i = 0; i < n; i++) {
			to = gradient.get(i);
			if (ratio <= to.ratio) break;
			from = to;
		}
		if (from == to) {
			result.color = from.color;
			result.alpha = from.alpha / 100f;
			return result;
		}
		float k = (ratio - from.ratio) / (to.ratio - from.ratio);
		result.color = ColorUtil.lerp(from.color, to.color, k);
		result.alpha = (from.alpha + (to.alpha - from.alpha) * k) / 100f;
		return result;
	}
}
