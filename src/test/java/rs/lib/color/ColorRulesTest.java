/*
 * Plain JUnit tests of the colour helpers on 0xRRGGBB ints. They cover channel-wise lerp with the
 * fraction clamped to 0..1, and gradient interpolation of colour and alpha between ColorFill
 * stops. They also cover an RGB to HSL round trip, and ColorTransform's float-array transforms for
 * mixing, multiplying, concatenating and adding.
 */
package rs.lib.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

import rs.lib.color.spec.ColorFill;
import rs.lib.color.spec.ColorGradients;
import rs.lib.color2.ColorTransform;

public class ColorRulesTest {

	@Test
	public void lerpMovesEachChannelAndClampsTheFraction() {
		// Each channel moves halfway and drops the fraction: 0xff gives 127.5, so 0x7f; 0x80 gives
		// 0x40; 0x40 gives 0x20.
		assertEquals(0x7f4020, ColorUtil.lerp(0x000000, 0xff8040, 0.5f));
		// A fraction below 0 acts as 0 and one above 1 acts as 1, so the ends come back unchanged.
		assertEquals(0x102030, ColorUtil.lerp(0x102030, 0xffffff, -1f));
		assertEquals(0xffffff, ColorUtil.lerp(0x102030, 0xffffff, 2f));
	}

	@Test
	public void gradientInterpolatesColorAndAlphaBetweenStopsAndHoldsTheEnds() {
		ArrayList<ColorFill> gradient = new ArrayList<>();
		// Each stop is a colour, a position and an alpha in percent; the middle stop is red at
		// position 100 with full alpha.
		gradient.add(new ColorFill(0x000000, 0, 0));
		gradient.add(new ColorFill(0xff0000, 100, 100));
		gradient.add(new ColorFill(0x0000ff, 200, 50));
		AlphaColor c = new AlphaColor();

		ColorGradients.interpolate(gradient, 50, c);
		assertEquals(0x7f0000, c.color);
		assertEquals(0.5f, c.alpha, 1e-6);

		// Halfway from red at 100 to blue at 200, each channel goes to 0x7f, and alpha goes from
		// 100 to 50 percent, giving 0.75.
		ColorGradients.interpolate(gradient, 150, c);
		assertEquals(0x7f007f, c.color);
		assertEquals(0.75f, c.alpha, 1e-6);

		// Past the last stop, its colour and alpha hold; an empty gradient returns null.
		ColorGradients.interpolate(gradient, 255, c);
		assertEquals(0x0000ff, c.color);
		assertEquals(0.5f, c.alpha, 1e-6);

		assertNull(ColorGradients.interpolate(new ArrayList<ColorFill>(), 10, c));
	}

	@Test
	public void hslRoundTripKeepsTheColor() {
		HslColor hsl = new HslColor();
		ColorConverter.rgbToHsl(0xff0000, hsl);
		assertEquals(0f, hsl.getHue(), 1e-6);
		assertEquals(1f, hsl.getSaturation(), 1e-6);
		assertEquals(0.5f, hsl.getLightness(), 1e-6);

		ColorConverter.rgbToHsl(0x2b6794, hsl);
		// Lightness is the mean of the largest and smallest channel, scaled to 0..1: (0x2b + 0x94)
		// / 2 / 255.
		assertEquals(0.5f * (0x2b + 0x94) / 255f, hsl.getLightness(), 1e-6);

		int[] colors = {0x000000, 0xffffff, 0x808080, 0x00ff00, 0x2b6794, 0xfedc8a, 0x1b3853, 0x4c525a};
		for (int color : colors) {
			ColorConverter.rgbToHsl(color, hsl);
			// Every colour must come back exactly, so rounding in the two conversions may not
			// drift by even one unit.
			assertEquals(Integer.toHexString(color), color, ColorConverter.hslToRgb(hsl));
		}
	}

	@Test
	public void colorTransformMixesMultipliesAndConcatenates() {
		ColorTransform ct = ColorTransform.instance;
		float[] mix = ct.createIdentity();
		ct.setMixWithColor(mix, 0xff0000, 0.25f);
		// red: 128 * 0.75 + 0.25 * 255 = 159.75
		assertEquals(0xa06060, ct.applyTo(0x808080, mix));

		float[] multiply = ct.createIdentity();
		ColorTransform.setMultiplyColor(multiply, 0x80ff00);
		// Each channel is scaled by the factor colour over 255: red 128 × 128/255 ≈ 64 (0x40),
		// green 128 × 1 (0x80), blue 0.
		assertEquals(0x408000, ct.applyTo(0x808080, multiply));

		// mix first, then multiply: red 159.75 * 128/255, green 96 * 1, blue 96 * 0
		ColorTransform.concat(mix, multiply);
		// Red ≈ 80.2 gives 0x50, so the result is 0x506000.
		assertEquals(0x506000, ct.applyTo(0x808080, mix));

		float[] additive = ct.createIdentity();
		ColorTransform.setAdditive(additive, 0xffffff);
		// Adding white pushes every channel past 255, where it is clamped, so any input turns
		// white.
		assertEquals(0xffffff, ct.applyTo(0x123456, additive));
	}
}
