package yo.radar.tile.compose;

import yo.radar.tile.load.TileLoadTask;

public interface TileRequestListener {
	/**
	 * Called once for each finished request that was still pending.
	 */
	void onRequestFinished(TileLoadTask tileLoadTask);
}
