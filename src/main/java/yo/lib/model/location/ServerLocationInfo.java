/*
 * Holds one location's server-side details: id, name, city link, coordinates, time zone, season
 * map, ICAO code, digest, feature code, weather provider choices, station and landscape list.
 * readServerNode fills the core fields from a JSON object or an XML element, readJson layers
 * provider ids and the station on top, and writeJson emits the keys readJson reads back, including
 * a nested landscapes list. Each accessor first calls assertThread, which checks the caller's
 * thread against an attached Controller unless the object is sealed or no controller is current.
 * Changing providers or the station, or discarding the digest, raises an invalid flag that apply
 * clears.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.DebugLog;
import rs.lib.geo.EarthPosition;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeText;
import rs.lib.util.Utils;
import rs.lib.xml.XmlUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.server.LandscapeServer;

public class ServerLocationInfo implements Cloneable {
	public static final String FEATURE_CODE_AIRP = "AIRP";
	public static final String FEATURE_CODE_ADM = "ADM";
	public static final String FEATURE_CODE_PPLX = "PPLX";
	private String myId;
	private String myName;
	private String myCityId;
	private String myCityDigest;
	private float myTimeZone;
	private String myIcao;
	private String myDigest;
	private String myPath;
	private String myFeatureCode;
	private String myCurrentProviderId;
	private String myForecastProviderId;

	private EarthPosition myEarthPosition;
	private SeasonMap mySeasonMap;
	private String myYrnoPath;
	private StationInfo myStationInfo;
	private String myLandscapeId;
	private LandscapeItem[] myLandscapeItems;
	/**
	 * Raised by discardDigest, setProviderId and setStationInfo when something actually changes;
	 * cleared only by apply. Marked transient, so Java serialization leaves it out.
	 */
	private transient boolean myIsInvalid;
	/**
	 * Checked by assertThread; attached through setThreadController and never copied by copy or
	 * setContent.
	 */
	private Controller myThreadController;
	/**
	 * Once seal() sets this there is no way back, and assertThread stops checking threads for
	 * good.
	 */
	private boolean myIsSealed;

	public ServerLocationInfo() {
        // A null JSON object makes the delegated constructor return at once, so every field keeps
        // its default and the time zone starts at 0.
        this((JSONObject)null);
	}

    @SuppressWarnings("unused")
    public ServerLocationInfo(JSONObject json) {
        // No thread controller is attached yet, so the assertThread calls made while reading here
        // cannot fail.
        if (json == null) return;
        readServerNode(json);
    }

    @SuppressWarnings("unused")
    public ServerLocationInfo(Element xmlElement) {
        if (xmlElement == null) return;
        readServerNode(xmlElement);
    }

	public synchronized String getId() {
		assertThread();
		return myId;
	}
	
	public synchronized String getName() {
		assertThread();
		return myName;
	}

	public synchronized String getPath () {
		assertThread();
		return myPath;
	}

	public synchronized String getCityId() {
		assertThread();
		return myCityId;
	}

	public synchronized String getCityDigest() {
        assertThread();

        return myCityDigest;
    }
	
	public synchronized boolean isDistrict() {
		assertThread();
		// True whenever a city id is present; the JSON reader drops a city id equal to the
		// location's own id, so a location read from JSON is never a district of itself.
		return myCityId != null;
	}
	
	public synchronized String getIcao() {
		assertThread();
		return myIcao;
	}

	public synchronized void setIcao(String name) {
		assertThread();
		if (myIcao == name) return;
		myIcao = name;
	}
	
	public synchronized String getYrnoPath() {
		assertThread();
		return myYrnoPath;
	}
	
	public synchronized EarthPosition getEarthPosition() {
		assertThread();
		return myEarthPosition;
	}
	
	public synchronized float getTimeZone() {
		assertThread();
		return myTimeZone;
	}
	
	public synchronized void setTimeZone(float value) {
		assertThread();
		myTimeZone = value;
	}

	public synchronized String getDigest() {
		assertThread();
		return myDigest;
	}
	
	public synchronized void discardDigest() {
		assertThread();
		myDigest = "";
		myIsInvalid = true;
	}

	public synchronized String getFeatureCode() {
		assertThread();
		return myFeatureCode;
	}
	
	public synchronized SeasonMap getSeasonMap() {
		assertThread();
		return mySeasonMap;
	}
	
	/**
	 * Returns true if class "Location" information was found.
	 */
	public synchronized boolean isComplete() {
		assertThread();
		// The getters are synchronized too, but Java monitors are reentrant, so calling them while
		// holding this lock does not block.
		boolean result = !Float.isNaN(getTimeZone()) && getName() != null && getEarthPosition() != null && getSeasonMap() != null;
		return  result;
	}
	
	/**
	 * Reads server "Location" details.
	 * @return true if there is no errors
	 */
	public synchronized boolean readServerNode(JSONObject json) {
        assertThread();
		// Both ids are normalized so that the comparison with the city id below matches ids that
		// differ only in form.
		myId = LocationUtil.normalizeId(JsonUtil.getString(json, "id"));
		myName = JsonUtil.getString(json, "name");
        String path = JsonUtil.getString(json, "path");
        myPath = path;
        myCityId = JsonUtil.getString(json, "city");
		// When a location names itself as its city (id "123", city "123"), the case is reported to
		// Crashlytics as a non-fatal error and the city id is cleared, so isDistrict returns
		// false.
		if (Utils.areEqual(LocationUtil.normalizeId(myId), LocationUtil.normalizeId(myCityId))) {
            Crashlytics.setString("cityId", myCityId);
			Crashlytics.logException(new IllegalStateException("cityId matches regionId"));
			myCityId = null;
		}

        myCityDigest = JsonUtil.getString(json, "e_city_digest");

		float lat = JsonUtil.getFloat(json, "latitude");
        float lon = JsonUtil.getFloat(json, "longitude");
        // Returning here leaves id, name, path and city already overwritten, while the position,
        // time zone, season map and later fields keep their previous values.
        if (Float.isNaN(lat) || Float.isNaN(lon)) return false;
		myEarthPosition = new EarthPosition(lat, lon);
		float timeZone = TimeText.parseHoursMinutes(JsonUtil.getString(json, "e_time_zone"));
		// An unparseable or missing time zone leaves the previous value in place instead of
		// writing NaN.
		if(!Float.isNaN(timeZone)) myTimeZone = timeZone;
		String smText = JsonUtil.getString(json, "season_map");
		// The default season map depends on the hemisphere, so it must run after myEarthPosition
		// is set above; getDefaultSeasonMapText dereferences the position.
		if (smText == null) smText = this.getDefaultSeasonMapText();
		mySeasonMap = new SeasonMap(smText);
		myIcao = JsonUtil.getString(json, "icao_id");
        // Falls back to the older "icao" key when "icao_id" is absent.
        if (myIcao == null) myIcao = JsonUtil.getString(json, "icao");
		myYrnoPath = JsonUtil.getString(json, "yrno_path");
		myDigest = JsonUtil.getString(json, "e_digest");
		myFeatureCode = JsonUtil.getString(json, "feature_code");
		myLandscapeItems = readJsonLandscapes(JsonUtil.getJsonObject(json, "landscapes"));
		if (myLandscapeItems != null) {
			// Picks the shortId of the first landscape whose geoname id equals this location's id.
			// With items for geoname ids "5" and "7" and myId "7", the second item's shortId wins.
			// If none match, myLandscapeId keeps its earlier value.
			for(LandscapeItem item : myLandscapeItems) {
				if(Utils.areEqual(item.geonameId, myId)) {
					myLandscapeId = item.shortId;
					break;
				}
			}
		}

		return true;
	}

    /**
     * Overwrites this object's data with another's. The landscape array is cloned shallowly, so
     * both objects share the same LandscapeItem instances. The station, position and season map
     * are copied. The invalid flag, seal and thread controller of this object are left untouched.
     */
    public void setContent(ServerLocationInfo serverLocationInfo) {
        assertThread();
        ServerLocationInfo target  = this;
        target.myId = serverLocationInfo.myId;
        target.myName = serverLocationInfo.myName;
        target.myPath = serverLocationInfo.myPath;
        target.myCityId = serverLocationInfo.myCityId;
        target.myCityDigest = serverLocationInfo.myCityDigest;
        target.myTimeZone = serverLocationInfo.myTimeZone;
        target.myIcao = serverLocationInfo.myIcao;
        target.myYrnoPath = serverLocationInfo.myYrnoPath;
        target.myDigest = serverLocationInfo.myDigest;
        target.myFeatureCode = serverLocationInfo.myFeatureCode;
        target.myCurrentProviderId = serverLocationInfo.myCurrentProviderId;
        target.myForecastProviderId = serverLocationInfo.myForecastProviderId;
        target.myLandscapeId = serverLocationInfo.myLandscapeId;
        target.myLandscapeItems = serverLocationInfo.myLandscapeItems != null ? serverLocationInfo.myLandscapeItems.clone() : null;
        target.myStationInfo = serverLocationInfo.myStationInfo != null ? serverLocationInfo.myStationInfo.copy() : null;
        target.myEarthPosition = serverLocationInfo.myEarthPosition != null ? serverLocationInfo.myEarthPosition.copy() : null;
        target.mySeasonMap = serverLocationInfo.mySeasonMap != null ? serverLocationInfo.mySeasonMap.copy() : null;
    }

    public ServerLocationInfo copy() {
        assertThread();
        // The no-arg constructor reads nothing, so the new instance starts unsealed, valid and
        // without a thread controller before the fields are copied in.
        ServerLocationInfo info = new ServerLocationInfo();
        info.myId = this.myId;
        info.myName = this.myName;
        info.myPath = this.myPath;
        info.myCityId = this.myCityId;
        info.myCityDigest = this.myCityDigest;
        info.myTimeZone = this.myTimeZone;
        info.myIcao = this.myIcao;
        info.myYrnoPath = this.myYrnoPath;
        info.myDigest = this.myDigest;
        info.myFeatureCode = this.myFeatureCode;
        info.myCurrentProviderId = this.myCurrentProviderId;
        info.myForecastProviderId = this.myForecastProviderId;
        info.myLandscapeId = this.myLandscapeId;
        // Array clone is shallow: the copy gets its own array but shares the LandscapeItem objects
        // with this one.
        info.myLandscapeItems = this.myLandscapeItems != null ? this.myLandscapeItems.clone() : null;
        info.myStationInfo = this.myStationInfo != null ? this.myStationInfo.copy() : null;
        info.myEarthPosition = this.myEarthPosition != null ? this.myEarthPosition.copy() : null;
        info.mySeasonMap = this.mySeasonMap != null ? this.mySeasonMap.copy() : null;
        return info;
    }


    /**
     * Reads server "Location" details.
     * @return true if there is no errors.
     */
    public synchronized boolean readServerNode (Element element) {
        assertThread();
        myId = LocationUtil.normalizeId(XmlUtil.getAttributeOrNull(element, "id"));
        myName = XmlUtil.getAttributeOrNull(element, "name");
        myPath = XmlUtil.getAttributeOrNull(element, "path");
        // Unlike the JSON reader, the XML reader does not compare the city id with the location's
        // own id, and it reads no landscapes.
        myCityId = XmlUtil.getAttributeOrNull(element, "city");
        myCityDigest = XmlUtil.getAttributeOrNull(element, "e_city_digest");
        float lat = XmlUtil.getFloatAttribute(element, "latitude");
        float lon = XmlUtil.getFloatAttribute(element, "longitude");

        // Older XML uses "lat"/"lon"; these are consulted only when either of the long-form
        // attributes is missing.
        if (Float.isNaN(lat) || Float.isNaN(lon)) {
            lat = XmlUtil.getFloatAttribute(element, "lat");
            lon = XmlUtil.getFloatAttribute(element, "lon");
        }

        if (Float.isNaN(lat) || Float.isNaN(lon)) return false;

        myEarthPosition = new EarthPosition(lat, lon);
        float timeZone = TimeText.parseHoursMinutes(XmlUtil.getAttributeOrNull(element, "e_time_zone"));
        // Same fallback pattern for the time zone: "e_time_zone" first, then "timeZone".
        if (Float.isNaN(timeZone)) timeZone = TimeText.parseHoursMinutes(XmlUtil.getAttributeOrNull(element, "timeZone"));
        if(!Float.isNaN(timeZone)) myTimeZone = timeZone;
        String smText = XmlUtil.getAttributeOrNull(element, "season_map");
        if (smText == null) {
            smText = XmlUtil.getAttributeOrNull(element, "seasonMap");
        }
        if (smText == null) smText = getDefaultSeasonMapText();
        mySeasonMap = new SeasonMap(smText);
        if (mySeasonMap == null) {
            Crashlytics.setString("smText", smText);
            Crashlytics.logException(new IllegalStateException("mySeasonMap is null"));
        }
        myIcao = XmlUtil.getAttributeOrNull(element, "icao_id");
        myYrnoPath = XmlUtil.getAttributeOrNull(element, "yrno_path");
        if (myIcao == null) myIcao = XmlUtil.getAttributeOrNull(element, "icao");
        myDigest = XmlUtil.getAttributeOrNull(element, "e_digest");
        // Falls back to the plain "digest" attribute when "e_digest" is absent.
        if (myDigest == null) myDigest = XmlUtil.getAttributeOrNull(element, "digest");
        myFeatureCode = XmlUtil.getAttributeOrNull(element, "feature_code");

        return true;
    }
	
	public synchronized boolean readJson(JSONObject o) {
        assertThread();
		// The provider ids and station below are read even when readServerNode reports failure,
		// and the core read's result is returned unchanged.
		boolean result = readServerNode(o);
		myCurrentProviderId = JsonUtil.getString(o, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(o, "forecastProviderId");
		// fromJson yields null when handed null, so a missing "station" object leaves no station.
		myStationInfo = StationInfo.fromJson(JsonUtil.getJsonObject(o, "station"));
		return result;
	}
	
	public synchronized void writeJson(JSONObject o) {
        assertThread();
		JsonUtil.putString(o, "id", myId);
		JsonUtil.putString(o, "name", myName);
        JsonUtil.putString(o, "path", myPath);
		JsonUtil.putString(o, "city", myCityId);
		JsonUtil.putString(o, "e_city_digest", myCityDigest);
		if (myEarthPosition != null) {
			// Coordinates are written as decimal strings; readServerNode reads them back with
			// JsonUtil.getFloat.
			JsonUtil.putString(o, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(o, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
		JsonUtil.putString(o, "e_time_zone", TimeText.formatHoursMinutes(getTimeZone()));
        if (mySeasonMap == null) {
            DebugLog.logSevere("mySeasonMap is null");
        }
		if (mySeasonMap != null) JsonUtil.putString(o, "season_map", mySeasonMap.toString());
		JsonUtil.putString(o, "icao_id", myIcao);
		JsonUtil.putString(o, "e_digest", myDigest);
		JsonUtil.putString(o, "feature_code", myFeatureCode);
		JsonUtil.putString(o, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(o, "forecastProviderId", myForecastProviderId);
		if (myStationInfo != null) {
			// The station is nested under "station", matching the key readJson passes to
			// StationInfo.fromJson.
			JSONObject json = JsonUtil.getOrCreateJsonObject(o, "station");
			myStationInfo.writeJson(json);
		}
		writeJsonLandscapes(o);
	}

	private LandscapeItem[] readJsonLandscapes(JSONObject o) {
        assertThread();
		// The "l" entry may hold either an array of landscape objects or one bare object; the
		// single object is wrapped below into a one-element array so both shapes share the same
		// loop.
		Object e = JsonUtil.getRaw(o, "l");
		// No "l" entry means no landscape list at all (null), not an empty array.
		if (e == null) return null;
		JSONArray c;
		if (e instanceof JSONArray) {
			c = (JSONArray) e;
		}
		else {
			JSONObject one = (JSONObject)e;
			c = new JSONArray();
			c.put(one);
		}
		ArrayList<LandscapeItem> list = new ArrayList<ServerLocationInfo.LandscapeItem>();
		int n = c.length();
		try {
			for(int i = 0; i < n; i++) {
				JSONObject child = c.getJSONObject(i);
				LandscapeItem item = new LandscapeItem();
				item.shortId = JsonUtil.getString(child, "id");
				item.name = JsonUtil.getString(child, "name");
				item.geonameId = LocationUtil.normalizeId(JsonUtil.getString(child, "geoname_id"));
				// A missing "v" version defaults to 1, matching the field's own default.
				item.version = JsonUtil.getInt(child, "v", 1);
				JSONArray wc = JsonUtil.getJsonArray(child, "views");
				if (wc != null) {
					int wcn = wc.length();
					String[]  views = new String[wc.length()];
					for(int wi = 0; wi < wcn; wi++) {
						views[wi] = wc.getString(wi);
					}
					item.views = views;
				}
				list.add(item);
			}
		} catch (JSONException e1) {
            // Any malformed child discards the whole list: the method returns null, not the items
            // parsed so far.
            DebugLog.logException(e1);
			return null;
		}
		return list.toArray(new LandscapeItem[list.size()]);
	}
	

	private void writeJsonLandscapes(JSONObject o) {
        assertThread();
		if (myLandscapeItems == null) return;
		JSONObject landsapesJ = JsonUtil.getOrCreateJsonObject(o, "landscapes", true);
		JSONArray array = JsonUtil.getOrCreateJsonArray(landsapesJ, "l", true);

		// Each item is written in its own try block, so one item that fails is logged and skipped
		// while the rest are still written.
		for(LandscapeItem item : myLandscapeItems) {
			try {
				JSONObject child = new JSONObject();
				JsonUtil.putString(child, "id", item.shortId);
				JsonUtil.putString(child, "name", item.name);
				JsonUtil.putString(child, "geoname_id", item.geonameId);
				JsonUtil.putInt(child, "v", item.version);
				if (item.views != null) {
					JSONArray wc = new JSONArray();
					for(int wi = 0; wi < item.views.length; wi++) {
						wc.put(item.views[wi]);
					}
					JsonUtil.putJsonArray(child, "views", wc);
				}
				
				array.put(child);
			}
			catch (Exception e) {
                DebugLog.logException(e);
			}
		}
	}
	
	private String getDefaultSeasonMapText() {
        assertThread();
        // A latitude of exactly 0 counts as northern. Southern locations get the season names
        // shifted half a year against the same dates.
        boolean isNorth = getEarthPosition().getLatitude() >= 0;
		String seasonMapText = isNorth ? 
				"03.10 spring/06.01 summer/10.01 autumn/11.05 winter" :
				"03.10 autumn/06.01 winter/08.01 spring/11.05 summer";
		return seasonMapText;
	}
	
	public synchronized void setProviderId(String requestId, String providerId) {
        assertThread();
		// Unchanged values return early without raising the invalid flag. getProviderId throws for
		// unknown request ids. "nowcasting" passes this check only when the value equals its fixed
		// id, and otherwise reaches the throwing branch below.
		if (Utils.areEqual(getProviderId(requestId), providerId)) return;
		if ("current".equals(requestId)) {
			myCurrentProviderId = providerId;
		}
		else if ("forecast".equals(requestId)) {
			myForecastProviderId = providerId;
		}
		else {
            Crashlytics.setString("requestId", requestId);
			throw new IllegalArgumentException("requestId unexpected");
		}

		// Reached only after a real change to the current or forecast provider, marking the object
		// as holding unapplied edits.
		myIsInvalid = true;
	}

	public synchronized String getProviderId(String requestId) {
        assertThread();
		if ("current".equals(requestId)) {
			return myCurrentProviderId;
		}
		else if ("forecast".equals(requestId)) {
			return myForecastProviderId;
		}
		else if ("nowcasting".equals(requestId)) {
			// Nowcasting has no stored field: the same provider id is always returned for it.
			return "foreca-nowcasting";
		}
		else {
            Crashlytics.setString("requestId", requestId);
			throw new IllegalArgumentException("requestId unexpected");
		}
	}
	
	public synchronized StationInfo getStationInfo() {
        assertThread();
		return myStationInfo;
	}
	
	public synchronized void setStationInfo(StationInfo stationInfo) {
        assertThread();
		if (myStationInfo == stationInfo) return;
		if (myStationInfo != null && stationInfo != null) {
			// Two distinct StationInfo objects with the same id count as the same station, so
			// nothing is replaced or invalidated.
			if (Utils.areEqual(myStationInfo.getId(), stationInfo.getId())) return;
		}
		myStationInfo = stationInfo;
		myIsInvalid = true;
	}
	
	public synchronized String getLandscapeId() {
        assertThread();
		return myLandscapeId;
	}

    /**
     * Resolves a usable landscape reference. An airport without a matched landscape gets a fixed
     * airport landscape id, any other unmatched location gets null, and a matched shortId is
     * resolved by LandscapeServer.
     */
    public String findLandscapeId() {
        assertThread();
        if (myLandscapeId == null) {
            if (FEATURE_CODE_AIRP.equals(myFeatureCode)) return "com.yowindow.airport";
            return null;
        }
        return LandscapeServer.resolvePhotoLandscapeUrl(myLandscapeId);
    }

	public synchronized LandscapeItem[] getLandscapeItems() {
        assertThread();
		return myLandscapeItems;
	}
	
	public synchronized boolean isInvalid() {
        assertThread();
		return myIsInvalid;
	}
	
	/**
	 * Acknowledges pending changes; the setters that raise the flag never clear it themselves.
	 */
	public synchronized void apply() {
        assertThread();
		myIsInvalid = false;
	}
	
	/**
	 * One landscape entry from the server's landscapes list. Identity is the shortId alone, so
	 * items differing only in name, views or version are equal.
	 */
	public static class LandscapeItem {
		public String geonameId;
        public String shortId;
		public String name;
		public String[] views;
		public int version = 1;
		
		@Override
		public int hashCode() {
			return shortId.hashCode();
		}
		
		@Override
		public boolean equals(Object another) {
			if (another == null) return false;
			if (this == another) return true;
			LandscapeItem that = (LandscapeItem)another;
			// Items without a shortId never equal another object; only the identity check above
			// can match them.
			if (this.shortId == null || that.shortId == null) return false;
			return this.shortId.equals(that.shortId);
		}
	}

    /**
     * Checks run only when the object is not sealed, a controller is current in the registry, and
     * a thread controller has been attached; otherwise any thread may call in.
     */
    private void assertThread() {
        if (myIsSealed) return;
        if (ControllerRegistry.getCurrent() == null) return;
        if (myThreadController != null) myThreadController.checkThread();
    }

    public void setThreadController(Controller c) {
        myThreadController = c;
    }

    public void seal() {
        myIsSealed = true;
    }
}
