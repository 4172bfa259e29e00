/*
 * Takes 8 pixels off each side, so a 256-pixel-wide rectangle tests as 240 pixels wide.
 */
package yo.radar.log;

/**
 * Inset, in pixels, by which a tile's screen rectangle shrinks on each side for touch tests.
 */
public class TileDimens {
    public static final int padding = 8;
}
