/*
 * Immutable pair of corner tiles, so x grows from the southwest tile to the northeast tile, while
 * y grows from the northeast tile to the southwest tile.
 */
package yo.radar.tile.geo;

/**
 * The tiles at the northeast and southwest corners of a map region; the northeast tile has the
 * largest x and the smallest y.
 */
public final class TileRange {
    private final TileCoord northeastTile;
    private final TileCoord southwestTile;

    public TileRange(TileCoord northeastTile, TileCoord southwestTile) {
        this.northeastTile = northeastTile;
        this.southwestTile = southwestTile;
    }

    public TileCoord getNortheastTile() {
        return northeastTile;
    }

    public TileCoord getSouthwestTile() {
        return southwestTile;
    }
}
