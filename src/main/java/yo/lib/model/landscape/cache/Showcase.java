/*
 * Holds one showcase row together with the group rows whose showcase_id equals its id, as Room
 * assembles them, plus static helpers that parse the stored version timestamp and build
 * GroupEntity objects from server group data.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import androidx.room.Embedded;
import androidx.room.Relation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rs.lib.util.Utils;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;

public class Showcase {
	private static final String LOG_TAG = "ShowcaseWithGroups";
	@Embedded
	public ShowcaseEntity entity;

	@Relation(entity = GroupEntity.class, entityColumn = "showcase_id", parentColumn = "id")
	public List<GroupEntity> groups;

	public long getVersionUpdateTime() {
		return getTimeFromString(entity.versionTimestamp);
	}

	/**
	 * Returns milliseconds since the epoch for text in yyyy-MM-dd'T'HH:mm:ss'Z' form; null, empty
	 * or unparsable text gives 0, so callers cannot tell a missing timestamp from a malformed one.
	 */
	public static long getTimeFromString(String versionTimestampString) {
		if (TextUtils.isEmpty(versionTimestampString)) {
			return 0;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", new Locale("en"));
		long time = 0;
		try {
			time = format.parse(versionTimestampString).getTime();
		} catch (ParseException e) {// fall through
		}
		return time;
	}

	public static List<GroupEntity> convertToGroupEntities(List<ServerGroupInfo> fromGroups, long showcaseId) {
		List<GroupEntity> entities = new ArrayList<>();
		for (int i = 0; i < fromGroups.size(); i++) {
			ServerGroupInfo serverInfo = fromGroups.get(i);
			GroupEntity entity = convertToGroupEntity(serverInfo, showcaseId);
			entities.add(entity);
		}
		return entities;
	}

	/**
	 * Each entity starts with a fresh LocalGroupInfo and keeps the server group's id as groupId,
	 * so local state from any earlier copy of the group is not carried over.
	 */
	public static GroupEntity convertToGroupEntity(ServerGroupInfo serverInfo, long showcaseId) {
		GroupEntity entity = new GroupEntity();
		entity.groupId = serverInfo.id;
		entity.localInfo = new LocalGroupInfo();
		entity.showcaseId = showcaseId;
		entity.serverInfo = serverInfo;
		return entity;
	}

	/**
	 * Returns the first group whose server name equals name, or null when none matches; groups
	 * must be non-null.
	 */
	public GroupEntity findGroupForName(String name) {
		int count = groups.size();
		for(int i = 0; i < count; i++) {
			GroupEntity entity = groups.get(i);
			LocalGroupInfo localInfo = entity.localInfo;
			if (Utils.areEqual(entity.serverInfo.name, name)) return entity;
		}
		return null;
	}
}
