/*
 * Keeps the process-wide map of LocationInfo objects keyed by id without the "gn:" prefix, reached
 * through the lazily created geti() singleton. The constructor seeds it with one built-in location
 * parsed from embedded JSON, and put() refuses districts whose city is not stored yet, which
 * LocationInfo.requestCityInfo() relies on later. Adding fires onInfoAdded and a change event,
 * removing an instance fires onInfoRemoved, and apply() fires onChange. Thread checks run only
 * after setMainThreadProtectionEnabled(true).
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.core.text.TextIndenter;
import rs.lib.json.JsonUtil;
import rs.lib.signal.EventDispatcher;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

public class LocationInfoCollection extends EventDispatcher {
	public Signal onChange = new Signal();
	public Signal<LocationInfo> onInfoAdded = new Signal();
	public Signal<LocationInfo> onInfoRemoved = new Signal();
	/**
	 * Keys are ids with a leading "gn:" removed, so "gn:2640729" is stored as "2640729".
	 */
	private Map<String, LocationInfo> myMap;



	private static LocationInfoCollection ourInstance;
	/**
	 * Off by default, so assertThread() does nothing until it is enabled.
	 */
	private boolean myIsMainThreadProtectionEnabled;

	public LocationInfoCollection() {
		assertThread();
		// A second construction is only logged; the new object still builds its own map.
		if (ourInstance != null) {
			DebugLog.logSevere("LocationInfoCollection() called for the second time");
		}
		myMap = new HashMap<String, LocationInfo>();
		// Embedded data for the built-in location; readJson() must accept it or construction
		// fails.
		JSONObject json = JsonUtil.parseJson(
		"        {\n" +
		"            \"landscape\": \"com.yowindow.village\",\n"+
		"\t\t    \"server\": {\n"+
		"                \"id\": \"gn:2640729\",\n"+
		"                \"name\": \"Oxford\",\n"+
		"                \"path\": \"2635167/6269131/2640729\",\n"+
		"                \"latitude\": \"51.75\",\n"+
		"                \"longitude\": \"-1.26\",\n"+
		"                \"e_time_zone\": \"01:00\",\n"+
		"                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n"+
		"                \"icao\": \"EGTK\",\n"+
		"                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n"+
		"            }\n"+
		"        }\n"+
		"\t    ]\n"+
		"    }" +
		"");
		// Created without server info; readJson() creates and fills it.
		LocationInfo oxford = new LocationInfo(null);
		if (!oxford.readJson(json)) throw new RuntimeException("oxford data are broken");
		put(oxford);
	}

	public synchronized void put(LocationInfo info) {
		assertThread();
		if (info == null) throw new IllegalStateException("info is null");
		ServerLocationInfo serverInfo = info.getServerInfo();
		if (serverInfo == null) {
			throw new IllegalStateException("ServerInfo is null");
		}
		String id = info.getId();
		if (id == null) throw new IllegalStateException("id is null, info...\n" + info);

		// Only a prefix at index 0 is removed, so one id with or without "gn:" maps to a single
		// entry and a later put replaces the earlier one.
		if (id.indexOf("gn:") == 0) id = id.substring(3);

		// A district is stored only if its normalized city id is already in the singleton's map;
		// otherwise the ids are logged and it throws before storing.
		if (serverInfo.isDistrict()) {
			String cityId = serverInfo.getCityId();
			cityId = LocationUtil.normalizeId(cityId);
			LocationInfo cityInfo = geti().get(cityId);
			if (cityInfo == null) {
				String message = "cityInfo missing";
				Crashlytics.setString("locationId", info.getId());
				Crashlytics.setString("cityId", cityId);
				throw new IllegalStateException(message);
			}
		}
		myMap.put(id, info);
		onInfoAdded.dispatch(info);
		dispatchEvent(new Event(Event.Companion.getChange()));
	}

	/**
	 * A missing mapping triggers an assertion and skips onInfoRemoved; neither path fires the
	 * change event.
	 */
	public void remove(LocationInfo info) {
		assertThread();
		String id = info.getId();
		id = LocationUtil.stripGn(id);
		LocationInfo removed = myMap.remove(id);
		boolean success = removed != null;
		DebugLog.logDebugFormatted("LocationInfoCollection", "remove %s success %b", info.getId(), success);
		Utils.assertTrue(success, "No mapping found for " + info.getId());
		if (!success) return;
		onInfoRemoved.dispatch(info);
	}

	public synchronized LocationInfo get(String id) {
		assertThread();
		if (id == null) return null;
		id = LocationUtil.stripGn(id);
		return myMap.get(id);
	}
	
	/**
	 * Removes without firing any signal and accepts an id that is not present.
	 */
	public synchronized void remove(String id) {
		assertThread();
		id = LocationUtil.stripGn(id);
		myMap.remove(id);
	}


	/**
	 * Creates the singleton on first call; the static lock keeps two threads from both creating
	 * it.
	 */
	public static synchronized LocationInfoCollection geti() {
		if (ourInstance == null) {
			ourInstance = new LocationInfoCollection();
		}
		return ourInstance;
	}

	/**
	 * Returns a new set of normalized ids, so callers can iterate it while the map changes.
	 */
	public synchronized Set<String> cloneCollectedIds () {
		assertThread();
		HashSet<String> result = new HashSet<String>();
		for (String id: myMap.keySet()) {
			id = LocationUtil.normalizeId(id);
			result.add(id);
		}
		return result;
	}
	
	public void apply () {
		assertThread();
		onChange.dispatch(null);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, LocationInfo> getMap() {
		assertThread();
		return myMap;
	}

	public void setMainThreadProtectionEnabled(boolean isEnabled) {
		myIsMainThreadProtectionEnabled = isEnabled;
	}

	/**
	 * When enabled, each access checks that it runs on the task runner's thread.
	 */
	private void assertThread() {
		if (!myIsMainThreadProtectionEnabled) return;
		SystemContext.getInstance().taskRunner.flush();
	}

	@Override
	public String toString() {
		assertThread();
		StringBuffer result = new StringBuffer();
		// Lists the singleton's map, each entry with its normalized key, name and indented
		// LocationInfo dump.
		Map<String, LocationInfo> map = LocationInfoCollection.geti().getMap();
		Set<Map.Entry<String, LocationInfo>> set = map.entrySet();
		for (Map.Entry<String, LocationInfo> entry: set) {
			String key = entry.getKey();
			key = LocationUtil.normalizeId(key);
			LocationInfo info = entry.getValue();
			result.append(key + ", " + info.getName() + "\n" + TextIndenter.instance.indent(info.toString()) + "\n\n");
		}
		return result.toString();
	}

}
