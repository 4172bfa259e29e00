/*
 * Adapts ColorUtil.lerp to Android's TypeEvaluator, so PropertyAnimator.ofObject can animate an
 * int color.
 */
package rs.lib.animation;

import android.animation.TypeEvaluator;

import rs.lib.color.ColorUtil;

/**
 * Mixes two 0xRRGGBB colors channel by channel.
 */
public class ColorEvaluator implements TypeEvaluator<Integer> {
	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		// The Integer arguments are unboxed here, so both must be non-null.
		return ColorUtil.lerp(startValue, endValue, fraction);
	}
}
