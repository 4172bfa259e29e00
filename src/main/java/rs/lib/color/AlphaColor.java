/*
 * Pairs a 0xRRGGBB color with a separate opacity; ColorGradients writes its results into one.
 */
package rs.lib.color;

/**
 * A color with its opacity: color is 0xRRGGBB, alpha is 0..1.
 */
public class AlphaColor {
	public int color;
	public float alpha = 1;
}
