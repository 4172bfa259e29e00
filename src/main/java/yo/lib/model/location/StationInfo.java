/*
 * Describes a weather station, read from and written to JSON, with an id, a name, an optional
 * position and a personal-weather-station flag. The id always carries the "pws:" prefix for such
 * stations, while the clean id holds it without the prefix. New instances come only from fromJson
 * or copy.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.signal.EventDispatcher;
import rs.lib.util.Utils;

public class StationInfo extends EventDispatcher {
	public static final String TYPE_PWS = "pws";
	public static final String PWS_PREFIX = "pws:";
	private String myId;
	private String myName;
	private String myCleanId = null;
	private EarthPosition myEarthPosition;
	private boolean myIsPws = false;

	private StationInfo() {
	}
	
	public static StationInfo fromJson(JSONObject json) {
		StationInfo stationInfo = new StationInfo();
		boolean success = stationInfo.readJson(json);
		// readJson fails only for null JSON, so this returns null exactly when there is no station
		// object.
		return success ? stationInfo : null;
	}

	public synchronized String getName() {
		return myName;
	}

	public synchronized void setName(String name) {
		myName = name;
	}

	private synchronized void setId(String id, String type) {
		// An unchanged id returns early, keeping the previous clean id and flag.
		if (Utils.areEqual(myId, id)) return;
		myId = id;

        // With id "pws:KABC" the clean id becomes "KABC" and the station is marked as pws. With id
        // "KABC" and type "pws", the clean id stays "KABC" and the stored id becomes "pws:KABC".
        int prefix = myId.indexOf(PWS_PREFIX);
        myCleanId = myId;
        if (prefix != -1) {
            myCleanId = myId.substring(PWS_PREFIX.length());
            myIsPws = true;
        }

        if (Utils.areEqual(type, TYPE_PWS)) {
            myIsPws = true;
            myId = PWS_PREFIX + myId;
        }
	}

	public synchronized String getId() {
		return myId;
	}

	public synchronized String getCleanId() {
		return myCleanId;
	}

	public synchronized EarthPosition getEarthPosition() {
		return myEarthPosition;
	}
	
	public StationInfo copy() {
		StationInfo c = new StationInfo();
		c.myId = this.myId;
		c.myName = this.myName;
		c.myEarthPosition = this.myEarthPosition;
		c.myCleanId = myCleanId;
		c.myIsPws = myIsPws;
		c.myEarthPosition = myEarthPosition != null ? myEarthPosition.copy() : null;
		return c;
	}

	public synchronized boolean readJson(JSONObject json) {
		if (json == null) return false;
		setId(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "type"));
		myName = JsonUtil.getString(json, "name");
		float lat = JsonUtil.getFloat(json, "latitude");
		float lon = JsonUtil.getFloat(json, "longitude");
		if(!Float.isNaN(lat) && !Float.isNaN(lon)) {
			myEarthPosition = new EarthPosition(lat, lon);
		}
		return true;
	}

	public synchronized void writeJson(JSONObject json) {
		// The prefixed id is written and the type is not, so on a later read the "pws:" prefix
		// alone restores the flag and clean id.
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putString(json, "name", myName);
		if(myEarthPosition != null) {
			JsonUtil.putString(json, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(json, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
	}

	public synchronized boolean isPws() {
		return myIsPws;
	}

	@Override
    public String toString() {
    	return "id=" + myId + ", name=" + myName;
    }
}
