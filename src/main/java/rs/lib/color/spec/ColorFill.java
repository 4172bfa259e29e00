package rs.lib.color.spec;

import rs.lib.util.CharUtils;

public class ColorFill {
	
	public int color;
	public float ratio;
	public float alpha;
	
	/**
	 * The color fill definition
	 * @param color color, e.g. 0xFF00FF
	 * @param ratio color position in gradient 0 - 255
	 */
	public ColorFill(int color, float ratio) {
		this(color, ratio, Float.NaN);
	}
	
	/**
	 * The color fill definition
	 * @param color color, e.g. 0xFF00FF
	 * @param ratio color position in gradient 0 - 255
	 * @param alpha color opacity 0 - 100 
	 */
	
	public ColorFill(int color, float ratio, float alpha) {
		// NaN for ratio or alpha selects defaults 255 and 100, the end of the gradient and full
		// opacity.
		this.color = color;
		this.ratio = Float.isNaN(ratio) ? 255 : ratio;
		this.alpha = Float.isNaN(alpha) ? 100 : alpha;
		
	}
		
	@Override
	public String toString() {
		return "color=" + CharUtils.INSTANCE.toHexString((long)color) + ", ratio=" + ratio + ", alpha=" + alpha; 
	}

}
