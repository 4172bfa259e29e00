/*
 * Holds hue, saturation and lightness as floats meant for 0..1. The constructor clamps all three,
 * but the setters store values unchecked, so callers run normalize after setting out-of-range
 * values.
 */
package rs.lib.color;

import rs.lib.util.FloatFormat;

public class HslColor {
	private float hue = 0;
	private float saturation = 0;
	private float lightness = 0;
	
	public HslColor() {
		this(0, 0, 0);
	}
	
	public HslColor(float h, float s, float l) {
		// A hue of 1 stays 1 here, while normalize would turn it into 0.
		hue = Math.max(0, Math.min(1, h));
		saturation = Math.max(0, Math.min(1, s));
		lightness = Math.max(0, Math.min(1, l));
	}
	
	public void setHue(float h) {
		hue = h;
	}
	
	public float getHue() {
		return hue;
	}

	public void setSaturation(float s) {
		saturation = s;
	}
	
	public float getSaturation() {
		return saturation;
	}
	
	public void setLightness(float l) {
		lightness = l;
	}
	
	public float getLightness() {
		return lightness;
	}
	
	/**
	 * Brings the values set unchecked back into range: hue wraps around into 0..1, saturation and
	 * lightness are clamped to 0..1.
	 */
	public void normalize() {
		// For example, 1.25 becomes 0.25 and -0.25 becomes 0.75, because floor(-0.25) is -1.
		hue = hue - (float)Math.floor(hue);
		saturation = Math.max(0, Math.min(1, saturation));
		lightness = Math.max(0, Math.min(1, lightness));
	}

	@Override
	public String toString() {
		return "h=" + FloatFormat.formatFloat(hue, 3) + ", s=" + FloatFormat.formatFloat(saturation, 3) + ", l=" + FloatFormat.formatFloat(lightness, 3); 
	}
}
