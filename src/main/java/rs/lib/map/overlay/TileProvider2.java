package rs.lib.map.overlay;

/**
 * Returns the encoded bytes of one map tile addressed by x, y and zoom.
 */
public interface TileProvider2 {
    byte[] getTile(int x, int y, int zoom);
}
