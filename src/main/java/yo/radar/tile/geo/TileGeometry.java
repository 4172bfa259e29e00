/*
 * Converts between geographic coordinates and Web Mercator tile indices, where zoom z has 2^z
 * tiles per axis and y grows southward. tileBounds turns a tile into its edge latitudes and
 * longitudes. tileRange turns a region's corners into the tiles holding them, and tileAt searches
 * that range for the tile containing a point. The class has no state; the private helpers are
 * reached through INSTANCE.
 */
package yo.radar.tile.geo;

import rs.lib.map.LatLng2;
import rs.lib.map.LatLngBounds2;

public final class TileGeometry {
    public static final TileGeometry INSTANCE = new TileGeometry();

    /**
     * Mutable box of tile edge coordinates in degrees, filled by tileBounds.
     */
    public static final class TileBounds {
        private double east;
        private double north;
        private double south;
        private double west;

        public final double getEast() {
            return this.east;
        }

        public final double getNorth() {
            return this.north;
        }

        public final double getSouth() {
            return this.south;
        }

        public final double getWest() {
            return this.west;
        }

        public final void setEast(double east) {
            this.east = east;
        }

        public final void setNorth(double north) {
            this.north = north;
        }

        public final void setSouth(double south) {
            this.south = south;
        }

        public final void setWest(double west) {
            this.west = west;
        }
    }

    private TileGeometry() {
    }

    /**
     * The north edge comes from row y and the south edge from row y + 1, since rows increase
     * southward. For example, x 1, y 0, zoom 1 gives west 0, east 180, south 0 and north about
     * 85.05.
     */
    public static final TileBounds tileBounds(int x, int y, int zoom) {
        TileBounds tileBounds = new TileBounds();
        TileGeometry tileGeometry = INSTANCE;
        tileBounds.setNorth(tileGeometry.tileToLat(y, zoom));
        tileBounds.setSouth(tileGeometry.tileToLat(y + 1, zoom));
        tileBounds.setWest(tileGeometry.tileToLon(x, zoom));
        tileBounds.setEast(tileGeometry.tileToLon(x + 1, zoom));
        return tileBounds;
    }

    private final double tileToLon(int x, int zoom) {
        // Takes x / 2^zoom of the 360-degree span and shifts it to start at -180; x 3 at zoom 2
        // gives 90.
        return (((double) x) / Math.pow(2.0d, (double) zoom)) * ((double) 360) - ((double) 180);
    }

    private final double tileToLat(int y, int zoom) {
        // Inverse Mercator for the north edge of row y: y 0 gives the projection's top latitude,
        // and y = 2^(zoom-1) gives the equator.
        return Math.toDegrees(Math.atan(Math.sinh(3.141592653589793d - ((((double) y) * 6.283185307179586d) / Math.pow(2.0d, (double) zoom)))));
    }

    private final TileCoord latLonToTile(double lat, double lon, int zoom) {
        // Longitude maps linearly onto columns; lat 0, lon 0 at zoom 2 gives x = floor(0.5 * 4) =
        // 2 and likewise y = 2.
        int x = (int) Math.floor(((lon + ((double) 180)) / ((double) 360)) * ((double) (1 << zoom)));
        double n = 1;
        int y = (int) Math.floor(((n - Math.log(Math.tan(Math.toRadians(lat)) + (n / Math.cos(Math.toRadians(lat)))) / 3.141592653589793d) / 2) * ((double) (1 << zoom)));

        // Longitude 180, or latitudes beyond the projection's limit, produce indices outside the
        // grid, so both are pinned to 0..2^zoom - 1.
        if (x < 0) {
            x = 0;
        }
        int maxTile = 1 << zoom;
        if (x >= maxTile) {
            x = maxTile - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= maxTile) {
            y = maxTile - 1;
        }

        return new TileCoord(x, y, zoom);
    }

    /**
     * Scans columns west to east and rows from the north (smaller y) to the south, and returns the
     * first tile whose bounds contain geoPoint. Returns null when none does, or when a range start
     * exceeds its end so no loop runs.
     */
    public static final TileCoord tileAt(LatLng2 geoPoint, LatLngBounds2 visibleRegion, int zoom) {
        TileRange tileRange = tileRange(visibleRegion, zoom);
        TileCoord northeast = tileRange.getNortheastTile();
        TileCoord southwest = tileRange.getSouthwestTile();
        TileCoord tileCoord = (TileCoord) null;
        int x = southwest.x;
        int xEnd = northeast.x;
        if (x <= xEnd) {
            while (true) {
                int y = northeast.y;
                int yEnd = southwest.y;
                if (y <= yEnd) {
                    while (true) {
                        tileCoord = INSTANCE.findTileIfVisible(geoPoint, x, y, zoom);
                        if (tileCoord != null) {
                            return tileCoord;
                        }
                        // Breaking on equality makes the end row and end column inclusive.
                        if (y == yEnd) {
                            break;
                        }
                        y++;
                    }
                }
                if (x == xEnd) {
                    break;
                }
                x++;
            }
        }
        return tileCoord;
    }

    private final TileCoord findTileIfVisible(LatLng2 latLng, int x, int y, int zoom) {
        TileBounds tileBounds = tileBounds(x, y, zoom);
        LatLng2 southwest = new LatLng2(tileBounds.getSouth(), tileBounds.getWest());
        return new LatLngBounds2(southwest, new LatLng2(tileBounds.getNorth(), tileBounds.getEast())).contains(latLng) ? new TileCoord(x, y, zoom) : null;
    }

    public static final TileRange tileRange(LatLngBounds2 mapRegion, int zoom) {
        LatLng2 northeast = mapRegion.getNortheast();
        LatLng2 southwest = mapRegion.getSouthwest();
        return new TileRange(INSTANCE.latLonToTile(northeast.getLatitude(), northeast.getLongitude(), zoom), INSTANCE.latLonToTile(southwest.getLatitude(), southwest.getLongitude(), zoom));
    }

    /**
     * The cast truncates toward zero: 2.9f gives 2 and -2.9f gives -2.
     */
    public static final int toInt(float value) {
        return (int) value;
    }
}
