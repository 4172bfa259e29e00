/*
 * Groups info deltas per landscape id; add() appends to that id's list, so changes stay in arrival
 * order.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The deltas of the collection's infos since its last apply(), by landscape id, in the order
 * they came.
 */
public class LandscapeInfoCollectionDelta {
	public final Map<String, ArrayList<LandscapeInfoDelta>> map = new HashMap<String, ArrayList<LandscapeInfoDelta>>();

	public void add(LandscapeInfoDelta delta) {
		String id = delta.info.getId();
		// The list for an id is created on first use.
		ArrayList<LandscapeInfoDelta> list = map.get(id);
		if (list == null) {
			list = new ArrayList<LandscapeInfoDelta>();
			map.put(id, list);
		}
		list.add(delta);
	}
}
