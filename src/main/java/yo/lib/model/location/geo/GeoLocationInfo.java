/*
 * Holds the geo-location state, with each access locked on the instance. A setter marks the info
 * invalid only when the value really changes, and apply() clears that mark. readJson always marks
 * the info invalid, so a fresh load is treated as changed. writeJson and readJson use string
 * values for the coordinates.
 */
package yo.lib.model.location.geo;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationUtil;

/**
 * The last location found by geo-location: its id and coordinates, and the landscape and season
 * the user picked for "current location". Coordinates are NaN until known. Setters mark the info
 * invalid, apply() clears the mark.
 */
public class GeoLocationInfo {
	private String myLocationId;
	private double myLatitude = Double.NaN;
	private double myLongitude = Double.NaN;
	private String myLandscape;
	private String mySeasonId;
	private boolean myIsInvalid;

	public synchronized String getLocationId() {
		return myLocationId;
	}

	public synchronized void setLocationId(String id) {
		if (Utils.areEqual(myLocationId, id)) return;
		myLocationId = id;
		myIsInvalid = true;
	}

	public synchronized double getLatitude() {
		return myLatitude;
	}

	public synchronized double getLongitude() {
		return myLongitude;
	}

	public synchronized void setCoordinates(double latitude, double longitude) {
		// NaN never equals NaN, so passing NaN while the coordinates are already NaN still marks
		// the info invalid.
		if (myLatitude == latitude && myLongitude == longitude) return;
		myLatitude = latitude;
		myLongitude = longitude;
		myIsInvalid = true;
	}

	public synchronized String getLandscape() {
		return myLandscape;
	}

	public synchronized void setLandscape(String landscapeId) {
		if (Utils.areEqual(myLandscape, landscapeId)) return;
		myLandscape = landscapeId;
		myIsInvalid = true;
	}

	public synchronized String getSeasonId() {
		return mySeasonId;
	}

	public synchronized void setSeasonId(String seasonId) {
		if (Utils.areEqual(mySeasonId, seasonId)) return;
		mySeasonId = seasonId;
		myIsInvalid = true;
	}

	public synchronized boolean isInvalid() {
		return myIsInvalid;
	}

	public synchronized void apply() {
		myIsInvalid = false;
	}

	/**
	 * geoLocationJson is what writeJson writes. lastGeoLocationJson is the older separate record of
	 * the last found location; it fills the id and coordinates that geoLocationJson lacks.
	 */
	public synchronized void readJson(JSONObject geoLocationJson, JSONObject lastGeoLocationJson) {
		if (geoLocationJson != null) {
			myLandscape = JsonUtil.getString(geoLocationJson, "landscape");
			mySeasonId = JsonUtil.getString(geoLocationJson, "seasonId");
			// readLocation always overwrites the id, possibly with null, which lets the older
			// record below fill it.
			readLocation(geoLocationJson);
		}
		// The older record is used only when the newer json gave no id, so it never overrides
		// newer data.
		if (lastGeoLocationJson != null && myLocationId == null) {
			readLocation(lastGeoLocationJson);
		}
		myIsInvalid = true;
	}

	/**
	 * Not synchronized itself; it is only called from the synchronized readJson. Coordinates are
	 * read as strings, as writeJson writes them. Text that is not a number makes parseDouble throw
	 * NumberFormatException.
	 */
	private void readLocation(JSONObject json) {
		myLocationId = LocationUtil.normalizeId(JsonUtil.getString(json, "locationId"));
		String latitude = JsonUtil.getString(json, "latitude");
		String longitude = JsonUtil.getString(json, "longitude");
		myLatitude = latitude != null ? Double.parseDouble(latitude) : Double.NaN;
		myLongitude = longitude != null ? Double.parseDouble(longitude) : Double.NaN;
	}

	public synchronized void writeJson(JSONObject json) {
		JsonUtil.putString(json, "locationId", myLocationId);
		// Coordinates are written only as a pair, so a read gets both or neither.
		if (!Double.isNaN(myLatitude) && !Double.isNaN(myLongitude)) {
			JsonUtil.putString(json, "latitude", Double.toString(myLatitude));
			JsonUtil.putString(json, "longitude", Double.toString(myLongitude));
		}
		JsonUtil.putString(json, "landscape", myLandscape);
		JsonUtil.putString(json, "seasonId", mySeasonId);
	}
}
