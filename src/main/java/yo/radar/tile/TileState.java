/*
 * Defines the load states of a radar tile and maps a TileData's integer state code to them through
 * a single factory instance. Code 2 becomes high- or low-res depending on the tile's highRes flag.
 */
package yo.radar.tile;

import yo.radar.tile.compose.TileData;

public enum TileState {

    DEFAULT,
    LOADING,
    ERROR,
    LOADED_LOW_RES,
    LOADED_HIGH_RES;

    public static final TileStateFactory FACTORY;

    static {
        FACTORY = new TileStateFactory();
    }

    public static final TileState fromTileData(final TileData tileData) {
        return TileState.FACTORY.fromTileData(tileData);
    }

    public static final class TileStateFactory {

        private TileStateFactory() {
        }

        public final TileState fromTileData(TileData tileData) {
            switch (tileData.state) {
                case 0:
                    return TileState.DEFAULT;
                case 1:
                    return TileState.LOADING;
                case 2:
                    TileParams tileParams = tileData.tile;
                    boolean highRes = tileParams.isHighRes();
                    // For example, a state-2 tile whose params say highRes=true maps to
                    // LOADED_HIGH_RES.
                    return (highRes) ? TileState.LOADED_HIGH_RES : TileState.LOADED_LOW_RES;
                case 3:
                    return TileState.ERROR;
                default:
                    // Any code outside 0 to 3 throws an Error rather than falling back to a state.
                    throw new Error("Unknown state");
            }
        }
    }
}
