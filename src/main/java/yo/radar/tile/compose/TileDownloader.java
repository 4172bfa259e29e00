/*
 * Starts tile and capabilities downloads, reports pending tiles, and passes finished tile tasks to
 * one listener.
 */
package yo.radar.tile.compose;

import yo.radar.tile.TileParams;

public interface TileDownloader {
	void loadCapabilities(TileRepository.CapabilitiesListener capabilitiesListener);

	boolean isPending(TileParams tileParams);

	void requestTile(TileParams tileParams);

	void setListener(TileRequestListener tileRequestListener);
}
