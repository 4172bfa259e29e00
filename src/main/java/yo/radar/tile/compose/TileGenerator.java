/*
 * Builds tile data for given parameters from other tile data, and finds a tile's ancestor at a
 * zoom.
 */
package yo.radar.tile.compose;

import yo.radar.tile.TileParams;

public interface TileGenerator {
	TileData generateTile(TileParams tileParams, TileData tileData);

	TileParams getAncestor(TileParams tileParams, int i);
}
