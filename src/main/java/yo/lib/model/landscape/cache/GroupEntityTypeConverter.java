/*
 * Room calls these two methods to turn LocalGroupInfo into json text and back. Null passes through
 * in either direction, and a fresh Gson is made for each call.
 */
package yo.lib.model.landscape.cache;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import yo.lib.model.landscape.LocalGroupInfo;

/**
 * Stores a group's LocalGroupInfo as json in local_json.
 */
public class GroupEntityTypeConverter {
	@TypeConverter
	public static String stringFromLocalGroupInfo(LocalGroupInfo info) {
		if (info == null) return null;
		return new Gson().toJson(info);
	}

	@TypeConverter
	public static LocalGroupInfo localGroupInfoFromString(String json) {
		if (json == null) return null;
		return new Gson().fromJson(json, LocalGroupInfo.class);
	}
}
