/*
 * Converts packed RGB to hue, saturation and lightness in an HslColor and back, with hueToChannel
 * giving each channel from the hue shifted by a third.
 */
package rs.lib.color;

/**
 * RGB to HSL and back. All HSL components are in 0..1; the alpha byte of an RGB value is ignored
 * and the result has none.
 */
public class ColorConverter {

	static public void rgbToHsl(int rgb, HslColor hsl) {
		float r = ((rgb >> 16) & 0xff) / 255f;
		float g = ((rgb >> 8) & 0xff) / 255f;
		float b = (rgb & 0xff) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float l = (max + min) / 2;
		float h = 0;
		float s = 0;
		float d = max - min;
		if (d != 0) {
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			if (max == r) {
				// 0xFF8000 gives r 1, g 0.502 and b 0, so l is 0.5, s is 1 and h is 0.502 / 6,
				// about 0.084. Adding 6 when g < b turns a negative hue into one within 0..1.
				h = (g - b) / d + (g < b ? 6 : 0);
			} else if (max == g) {
				h = (b - r) / d + 2;
			} else {
				h = (r - g) / d + 4;
			}
			h /= 6;
		}
		hsl.setHue(h);
		hsl.setSaturation(s);
		hsl.setLightness(l);
	}

	static public int hslToRgb(HslColor hsl) {
		float h = hsl.getHue();
		float s = hsl.getSaturation();
		float l = hsl.getLightness();
		float r, g, b;
		if (s == 0) {
			r = g = b = l;
		} else {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToChannel(p, q, h + 1f / 3);
			g = hueToChannel(p, q, h);
			b = hueToChannel(p, q, h - 1f / 3);
		}
		return (Math.round(r * 255) << 16) + (Math.round(g * 255) << 8) + Math.round(b * 255);
	}

	static private float hueToChannel(float p, float q, float t) {
		// Wraps the shifted hue back into 0..1 before the segment is picked.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1f / 6) return p + (q - p) * 6 * t;
		if (t < 1f / 2) return q;
		if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
		return p;
	}
}
