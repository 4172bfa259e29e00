/*
 * Gson reads the showcase answer into these fields; groupMap indexes the groups by id for lookups.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The landscape server's showcase: its version time ("yyyy-MM-ddTHH:mm:ssZ"), the number of groups
 * and the groups. A version_only answer carries no groups.
 */
public class ServerShowcaseInfo {
	@SerializedName("version_timestamp")
	public String versionTimestamp;
	@SerializedName("total_group_count")
	public int totalGroupCount;
	public List<ServerGroupInfo> groups;

	/**
	 * Groups by id; empty when there are no groups.
	 */
	public Map<Long, ServerGroupInfo> groupMap() {
		// Builds a fresh map on every call; when two groups share an id, the later one in the list
		// wins.
		Map<Long, ServerGroupInfo> map = new HashMap<Long, ServerGroupInfo>();
		if (groups == null) return map;
		for (ServerGroupInfo group : groups) {
			map.put(group.id, group);
		}
		return map;
	}
}
