/*
 * Holds five skin tone colours as packed ints for colouring men.
 */
package yo.lib.gl.town.man;

/**
 * Colours men are drawn with.
 */
public class ManColor {
	public static final int[] SKIN_TONES = {0xFFE0C4, 0xF1C27D, 0xE0AC69, 0xC68642, 0x8D5524};
}
