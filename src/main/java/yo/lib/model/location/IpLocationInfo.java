/*
 * Holds the id of the location found by IP and moves it to and from a JSONObject under the key
 * locationId. The id is normalized by LocationUtil on read but written as it stands.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The location found from the device's IP address ("auto" request), kept with the favorite
 * locations.
 */
public class IpLocationInfo {
	private String myLocationId;

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String id) {
		myLocationId = id;
	}

	public void readJson(JSONObject json) {
		myLocationId = LocationUtil.normalizeId(JsonUtil.getString(json, "locationId"));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "locationId", myLocationId);
	}
}
