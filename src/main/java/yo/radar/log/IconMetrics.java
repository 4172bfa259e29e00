/*
 * SIZE follows TileConfig.tileSize, 256 pixels, so the icon and the tile always change together.
 */
package yo.radar.log;

/**
 * Size of the tile icon bitmap and the inset of the refresh sign drawn on it, in pixels.
 */
public class IconMetrics {
    public static final int SIZE = TileConfig.tileSize;
    public static final int PADDING = 96;
}
