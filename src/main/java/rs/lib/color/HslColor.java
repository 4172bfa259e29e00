package rs.lib.color;

import rs.lib.util.FloatFormat;

/**
 * Only the constructor clamps to 0..1; setters store values unchecked.
 */
public class HslColor {
	private float hue = 0;
	private float saturation = 0;
	private float lightness = 0;
	
	public HslColor() {
		this(0, 0, 0);
	}
	
	public HslColor(float h, float s, float l) {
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
	
	@Override
	public String toString() {
		return "h=" + FloatFormat.format(hue, 3) + ", s=" + FloatFormat.format(saturation, 3) + ", l=" + FloatFormat.format(lightness, 3); 
	}
}
