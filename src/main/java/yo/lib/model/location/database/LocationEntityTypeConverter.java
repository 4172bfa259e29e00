/*
 * Converts between LocationInfo and json text for Room; null converts to null both ways.
 */
package yo.lib.model.location.database;

import androidx.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.model.location.LocationInfo;

/**
 * Stores a LocationInfo as the json of LocationInfo.writeJson.
 */
public class LocationEntityTypeConverter {
	@TypeConverter
	public static String stringFromLocationInfo(LocationInfo info) {
		if (info == null) return null;
		JSONObject json = new JSONObject();
		info.writeJson(json);
		return json.toString();
	}

	@TypeConverter
	public static LocationInfo locationInfoFromString(String text) {
		if (text == null) return null;
		// The info is built empty and then filled by readJson. Unreadable or rejected json throws
		// instead of returning null, so a broken row fails the whole read.
		LocationInfo info = new LocationInfo(null);
		try {
			if (!info.readJson(new JSONObject(text))) {
				throw new IllegalStateException("location info broken: " + text);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("location json broken: " + text, e);
		}
		return info;
	}
}
