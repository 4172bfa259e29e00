/*
 * One shared tile edge of 256 pixels, which IconMetrics.SIZE also uses.
 */
package yo.radar.log;

/**
 * Edge length of a map tile, in pixels.
 */
public class TileConfig {
    public static final int tileSize = 256;
}
