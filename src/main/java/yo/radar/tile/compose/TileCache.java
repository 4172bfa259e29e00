/*
 * Lookup, storage and removal of tile data by tile parameters.
 */
package yo.radar.tile.compose;

import yo.radar.tile.TileParams;

public interface TileCache {
	TileData get(TileParams tileParams);

	void put(TileData tileData);

	void remove(TileParams tileParams);
}
