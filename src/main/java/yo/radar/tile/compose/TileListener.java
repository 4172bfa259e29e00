/*
 * Callbacks reporting that a tile was requested or its data is ready.
 */
package yo.radar.tile.compose;

import yo.radar.tile.TileParams;

public interface TileListener {
	void onTileReady(TileData tileData);

	void onTileRequested(TileParams tileParams);
}
