/*
 * Holds one tile's bytes and parameters, a numeric load state tested by the predicates below, and
 * a timestamp that TileRepository sets when a download succeeds.
 */
package yo.radar.tile.compose;

import yo.radar.tile.TileParams;

public class TileData {
	public static int defaultSize;
	public byte[] data;
	// 1 = requested, 2 = loaded, 3 = placeholder
	public int state = 0;
	public TileParams tile;
	public long timestamp;

	static {
		defaultSize = 256;
	}

	public TileData(TileParams tile, byte[] data) {
		// The two-argument form marks the data as loaded.
		this(tile, 2, data);
	}

	public TileData(TileParams tile, int state, byte[] data) {
		this.tile = tile;
		this.data = data;
		this.state = state;
	}

	@Override
	public String toString() {
		// Reads data.length, so data must not be null here.
		return String.format("param=%s,state=%d,size=%d", new Object[]{this.tile, Integer.valueOf(this.state), Integer.valueOf(this.data.length)});
	}

	public boolean isRequested() {
		if (this.state == 1) {
			return true;
		}
		return false;
	}

	public boolean isLoaded() {
		if (this.state == 2) {
			return true;
		}
		return false;
	}

	public boolean isPlaceholder() {
		if (this.state == 3) {
			return true;
		}
		return false;
	}
}
