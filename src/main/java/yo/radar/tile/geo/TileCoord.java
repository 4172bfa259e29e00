/*
 * Immutable tile address that can serve as a map key, because equals() and hashCode() both use all
 * three fields.
 */
package yo.radar.tile.geo;

import java.util.Locale;

/**
 * Web Mercator tile address: column x, row y (rows grow southward) at a zoom level.
 */
public final class TileCoord {
    public final int x;
    public final int y;
    public final int zoom;

    public TileCoord(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileCoord)) return false;
        TileCoord c = (TileCoord) o;
        return x == c.x && y == c.y && zoom == c.zoom;
    }

    @Override
    public int hashCode() {
        // Example: zoom 2, x 1 and y 3 give (2 * 31 + 1) * 31 + 3 = 1956.
        return (zoom * 31 + x) * 31 + y;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "x=%d, y=%d, z=%d", x, y, zoom);
    }
}
