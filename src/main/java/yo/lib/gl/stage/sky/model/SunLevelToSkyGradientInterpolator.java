/*
 * Each key holds three ColorFill stops at ratios 0, 170 and 255, built by gradient().
 * doInterpolate pairs stops by index, blending colour and ratio, so it relies on every key having
 * the same number of stops. getCopy copies the interpolated list into new ColorFill objects, so
 * the caller can change them without touching the keys.
 */
package yo.lib.gl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.EraserHost;
import rs.lib.Interpolator2;
import rs.lib.color.ColorUtil;
import rs.lib.color.spec.ColorFill;

/**
 * The sky's colour gradient, top (ratio 0) to horizon (ratio 255), by the sun's elevation in
 * degrees: deep blue at night, violet and orange at dusk and dawn, blue by day. All the keys have
 * the same stops, so they interpolate stop by stop.
 */
public class SunLevelToSkyGradientInterpolator extends Interpolator2 {

	public SunLevelToSkyGradientInterpolator() {
		super(new EraserHost[] {
			new EraserHost(-18, gradient(0x050b1c, 0x0b1630, 0x142443)),
			new EraserHost(-9, gradient(0x0e1a3a, 0x23335e, 0x3e4a72)),
			new EraserHost(-3, gradient(0x1f3567, 0x5a5a88, 0xc07a70)),
			new EraserHost(1, gradient(0x32599a, 0x8a8eb8, 0xf2a868)),
			new EraserHost(6, gradient(0x2d63ae, 0x78a6d6, 0xe8d6b6)),
			new EraserHost(15, gradient(0x2a64b8, 0x6a9fdc, 0xb8d8f0))
		});
	}

	private static ArrayList<ColorFill> gradient(int top, int middle, int horizon) {
		ArrayList<ColorFill> result = new ArrayList<ColorFill>();
		result.add(new ColorFill(top, 0));
		result.add(new ColorFill(middle, 170));
		result.add(new ColorFill(horizon, 255));
		return result;
	}

	/**
	 * A new gradient for the elevation; the caller may change it.
	 */
	public ArrayList<ColorFill> getCopy(float sunElevation) {
		// The list from get is not handed out. Each fill is rebuilt so that changes stay in the
		// result.
		ArrayList<ColorFill> source = (ArrayList<ColorFill>) get(sunElevation);
		ArrayList<ColorFill> result = new ArrayList<ColorFill>();
		for (ColorFill fill : source) {
			result.add(new ColorFill(fill.color, fill.ratio, fill.alpha));
		}
		return result;
	}

	@Override
	protected Object doInterpolate(float u, Object vb, Object vf) {
		ArrayList<ColorFill> a = (ArrayList<ColorFill>) vb;
		ArrayList<ColorFill> b = (ArrayList<ColorFill>) vf;
		ArrayList<ColorFill> result = new ArrayList<ColorFill>();
		for (int i = 0; i < a.size(); i++) {
			ColorFill fa = a.get(i);
			ColorFill fb = b.get(i);
			// Example: u = 0.25 between two stops at ratio 170 keeps ratio 170 and moves the
			// colour a quarter of the way from the first to the second.
			result.add(new ColorFill(ColorUtil.lerp(fa.color, fb.color, u), fa.ratio + (fb.ratio - fa.ratio) * u));
		}
		return result;
	}
}
