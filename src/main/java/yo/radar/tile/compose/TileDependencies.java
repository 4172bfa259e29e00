/*
 * Records which tiles wait on a parent tile. dependents maps a key built from the parent to the
 * waiting tiles, and parents keeps the parent object under the same key so findParent can return
 * it. Both are plain HashMaps, and every call from TileRepository holds the repository's lock.
 */
package yo.radar.tile.compose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.radar.tile.TileParams;

public class TileDependencies {
	private Map<String, List<TileParams>> dependents = new HashMap<>();
	private Map<String, TileParams> parents = new HashMap<>();

	public void addDependent(TileParams parent, TileParams dependent) {
		String key = keyOf(parent);
		List<TileParams> dList = this.dependents.get(key);
		if (dList == null) {
			dList = new ArrayList<>();
		}
		// Duplicates are found with TileParams.equals, and a repeated dependent changes nothing.
		if (!dList.contains(dependent)) {
			dList.add(dependent);
			this.dependents.put(key, dList);
			this.parents.put(key, parent);
		}
	}

	public List<TileParams> getDependents(TileParams parent) {
		List<TileParams> dList = this.dependents.get(keyOf(parent));
		if (dList == null) {
			// An unknown parent yields null, not an empty list; the returned read-only view
			// follows later changes to the list.
			return null;
		}
		return Collections.unmodifiableList(dList);
	}

	public TileParams findParent(TileParams queued) {
		// Scans every list in HashMap order, so a tile listed under several parents returns any
		// one of them.
		for (String key : this.dependents.keySet()) {
			if (this.dependents.get(key).contains(queued)) {
				return this.parents.get(key);
			}
		}
		return null;
	}

	public void removeDependents(TileParams parent) {
		String key = keyOf(parent);
		this.dependents.remove(key);
		this.parents.remove(key);
	}

	private static String keyOf(TileParams t) {
		return String.format("x=%d,y=%d,z=%d,time=%s,layer=%d", new Object[]{Integer.valueOf(t.getTileX()), Integer.valueOf(t.getTileY()), Integer.valueOf(t.getZoom()), t.getPeriod().toString(), Integer.valueOf(t.getLayer().getIndex())});
	}
}
