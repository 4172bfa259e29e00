/*
 * Keeps the app's list of recent and favorite locations, decides which concrete id "#home" stands
 * for, and turns location ids into weather requests and provider choices. Recents live in two
 * structures kept in step: an ordered id list with favorites in a block at the front, and a map
 * from id to a favorite flag. Mutators record what changed in one shared pending delta, and
 * listeners on onChange hear nothing until apply() takes that delta and queues its dispatch on the
 * SystemContext task runner. State is saved and restored as JSON in two parts, recents and
 * favorites. Geo-location monitoring and a one-shot IP location task feed the home location
 * through listener callbacks.
 */
package yo.lib.model.location;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.collect.ListUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.core.time.Timer;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.util.Utils;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.IGeoLocationMonitor;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * Most methods begin with assertThread, which checks the thread only after
 * setMainThreadProtectionEnabled(true). Many are also synchronized on the instance, so reads and
 * writes of the recents, the home ids and the pending delta hold the same lock.
 */
public class LocationManager {
	/**
	 * Enforced by purgeOldRecents and by readRecentLocationsJson, which reads at most this many
	 * entries. Purging stops early when the oldest entry is a favorite, so the list can stay
	 * longer than this count.
	 */
	public static final int MAX_RECENT_LOCATIONS_COUNT = 70;
	private static final String LOG_TAG = "LocationManager";
	/**
	 * Fired by setFavoriteLocation with the entry's index before it was removed and the index
	 * where it was put back.
	 */
	public Signal<RecentMoved> onRecentMoved = new Signal<RecentMoved>();
	/**
	 * Fixed home id; while it is null, the first geo-location change fills it from the detected
	 * location.
	 */
	private String myFixedHomeId;
	/**
	 * May hold the literal "#home" rather than a concrete id, so the selection follows whatever
	 * resolveId picks for home.
	 */
	private String mySelectedId;
	private IGeoLocationMonitor myGeoLocationMonitor;
	private boolean myIsMonitoringGeoLocation = false;
	private LocationInfoDownloadTask myIpLocationDetectTask;
	private IpLocationInfo myIpLocationInfo;

	/**
	 * Runs when the geo monitor reports a new last location. With no fixed home yet, the detected
	 * location becomes the home and is selected. With geo-location enabled the home flag is always
	 * set, because resolveId answers "#home" with the geo id in that case. apply() then queues the
	 * dispatch of everything gathered.
	 */
	private EventListener<Event> onLastGeoLocationChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			assertThread();
			if (myFixedHomeId == null) {
				String geoLocationId = myGeoLocationInfo.getLocationId();
				LocationInfo info = LocationInfoCollection.geti().get(geoLocationId);
				addFirstAutoDetectedLocation(info);
				requestDelta().home = true;
				requestDelta().lastGeoLocation = true;
			}

			if (myIsGeoLocationEnabled) {
				requestDelta().home = true;
			}
			apply();
		}
	};

	/**
	 * Handles the finished IP detection task. Cancelled or failed tasks return early and keep this
	 * listener attached. On success the listener is removed, the task field is cleared, and the
	 * detected server id is stored in a new IpLocationInfo. The location is marked auto-detected
	 * and given a fixed landscape id before invalidate and apply broadcast a full change.
	 */
	private EventListener<Event> onIpLocationDetectFinish = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			assertThread();
			AsyncTask2 task = (AsyncTask2) event;
			LocationInfoDownloadTask doneTask = (LocationInfoDownloadTask) task.getTargetTask();
			if (doneTask.isCancelled()) return;
			if (doneTask.getError() != null) {
				DebugLog.logSevere("ipLocationDetect task error...\n" + doneTask.getError());
				return;
			}

			doneTask.onFinishSignal.remove(onIpLocationDetectFinish);
			myIpLocationDetectTask = null;
			LocationInfo info = doneTask.getInfo();
			// startIpLocationDetectTask refuses to start while an IP location is known, so a
			// second result here breaks that rule and throws.
			if (myIpLocationInfo != null) {
				throw new IllegalStateException("IpLocation is not null, log...\n" + DebugLog.recentLog());
			}
			myIpLocationInfo = new IpLocationInfo();
			myIpLocationInfo.setLocationId(info.getServerInfo().getId());
			DebugLog.logDebug("ip location detected...\n" + info);
			info.setLandscapeId("com.yowindow.village");
			info.setIsAutoDetected(true);
			info.apply();
			invalidate();
			apply();
		}
	};

	/**
	 * Map value for one recent id; it holds only the favorite flag, while the order lives in
	 * myRecentLocations.
	 */
	private static class RecentLocation {
		public RecentLocation(boolean isFavorite) {
			this.isFavorite = isFavorite;
		}

		public RecentLocation() {
		}

		boolean isFavorite;
	}

	/**
	 * Pending change set, created lazily by requestDelta, filled in by mutators, and taken and
	 * cleared by apply.
	 */
	private LocationManagerDelta myDelta;

	/**
	 * Each id appears here once and has a record in myRecentLocationMap; new entries go right
	 * after the leading block of favorites.
	 */
	private List<String> myRecentLocations = new ArrayList<String>();
	private Map<String, RecentLocation> myRecentLocationMap = new HashMap<String, RecentLocation>();
	private GeoLocationInfo myGeoLocationInfo;
	private boolean myIsGeoLocationEnabled = false;
	/**
	 * A visited location farther than this from the current geo location ends the transient
	 * weather search; 15000 m is 15 km.
	 */
	private long myTransientWeatherRadiusMeters = 15000L;

	private Timer myLiveTimer;
	private boolean myIsMainThreadProtectionEnabled;

	public Signal<SignalEvent> onChange = new Signal<SignalEvent>();

	private Context myContext;

	/**
	 * SystemContext must be set up before construction. The geo monitor is not created here;
	 * setGeoLocationMonitor must supply one before start when geo-location is enabled.
	 */
	public LocationManager() {
		myContext = SystemContext.getInstance().getContext();
		myGeoLocationInfo = new GeoLocationInfo();
	}

	/**
	 * Undoes start in order: unsubscribes from the monitor, disposes it and drops the geo info,
	 * cancels a pending IP task and stops the timer.
	 */
	public void dispose() {
		assertThread();
		if (myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.getOnLastGeoLocationChange().remove(onLastGeoLocationChange);
			myIsMonitoringGeoLocation = false;
		}

		if (myGeoLocationMonitor != null) {
			myGeoLocationMonitor.dispose();
			myGeoLocationMonitor = null;
			myGeoLocationInfo = null;
		}

		if (myIpLocationDetectTask != null) {
			myIpLocationDetectTask.cancel();
			myIpLocationDetectTask = null;
		}

		if (myLiveTimer != null) {
			myLiveTimer.stop();
			myLiveTimer = null;
		}
	}

	/**
	 * Brings monitoring in line with the enabled flag, then starts a 60-second timer that callers
	 * reach through getLiveTimer; the manager adds no listener to it. Call after
	 * readFavoriteLocationsJson so the restored flag is seen.
	 */
	public void start() {
		assertThread();
		updateGeoLocationWatching();
		myLiveTimer = new Timer(60 * 1000);
		myLiveTimer.start();
	}

	/**
	 * Returns when monitoring already matches the flag, so each add is paired with a remove and
	 * each requestMonitoring with a releaseMonitoring. The monitor is used without a null check
	 * whenever the two differ.
	 */
	private void updateGeoLocationWatching() {
		assertThread();
		if (myIsMonitoringGeoLocation == myIsGeoLocationEnabled) return;
		myIsMonitoringGeoLocation = myIsGeoLocationEnabled;
		if (!myIsMonitoringGeoLocation) {
			myGeoLocationMonitor.getOnLastGeoLocationChange().remove(onLastGeoLocationChange);
			myGeoLocationMonitor.releaseMonitoring();
		} else {
			myGeoLocationMonitor.getOnLastGeoLocationChange().add(onLastGeoLocationChange);
			myGeoLocationMonitor.requestMonitoring();
		}
	}

	/**
	 * Bulk load into an empty manager; throws if either the list or the map has content. Each id
	 * enters as a favorite in the given order. Duplicates throw in debug mode and are skipped
	 * otherwise, so [A, B, A] loads A, B.
	 */
	public synchronized void putToRecents(List<String> locationIdList) {
		assertThread();
		DebugLog.logDebugFormatted(LOG_TAG, "putToRecents: %d", locationIdList.size());
		if (!myRecentLocations.isEmpty() || !myRecentLocationMap.isEmpty()) {
			throw new IllegalStateException("Recents NOT empty");
		}
		for (int i = 0; i < locationIdList.size(); i++) {
			String locationId = locationIdList.get(i);
			if (myRecentLocations.contains(locationId)) {
				if (DebugFlags.isDebugMode) throw new IllegalStateException("Duplicate location " + locationId);
				continue;
			}
			myRecentLocations.add(locationId);
			myRecentLocationMap.put(locationId, new RecentLocation(true));
		}
	}
	
	/**
	 * Trims from the tail, where the oldest non-favorites sit. With 72 entries whose last two are
	 * non-favorites, both are removed, leaving 70. The loop stops at the first favorite found at
	 * the tail.
	 */
	private void purgeOldRecents() {
		assertThread();
		while(myRecentLocations.size() > MAX_RECENT_LOCATIONS_COUNT) {
			String oldestLocationId = myRecentLocations.get(myRecentLocations.size() - 1);
			RecentLocation recentLocation = myRecentLocationMap.get(oldestLocationId);
			if (recentLocation.isFavorite) {
				// Favorites can not be removed automatically
				break;
			}

			myRecentLocations.remove(myRecentLocations.size() - 1);
			myRecentLocationMap.remove(oldestLocationId);
			if (DebugFlags.isDebugMode && (myRecentLocations.contains(oldestLocationId))) {
				throw new IllegalStateException("Duplicate location id " + oldestLocationId);
			}

			DebugLog.logDebugFormatted(LOG_TAG, "removeOldRecents: removing %s", oldestLocationId);
		}
	}

	/**
	 * The front entry, or null when empty; with favorites present this is the first favorite, not
	 * the most recently used id.
	 */
	public synchronized String getRecentLocation() {
		assertThread();
		if (myRecentLocations.isEmpty()) return null;
		return myRecentLocations.get(0);
	}

	/**
	 * An id with no record in the map throws NullPointerException.
	 */
	public boolean isFavorite(String locationId) {
		assertThread();
		return myRecentLocationMap.get(locationId).isFavorite;
	}

	/**
	 * Flags a full change, but listeners only hear of it once apply runs.
	 */
	public synchronized void clearRecents() {
		assertThread();
		myRecentLocations.clear();
		myRecentLocationMap.clear();
		invalidate();
	}

	public synchronized String getSelectedId() {
		assertThread();
		return mySelectedId;
	}

	public synchronized void selectLocation(String locationId){
		assertThread();
		selectLocation(locationId, false);
	}

	/**
	 * Returns at once when the id is already selected. resolveId gives null only for a null id, in
	 * which case nothing goes into recents but the selection still becomes null. Otherwise, unless
	 * skipping, the resolved id must exist in LocationInfoCollection and the original id is pushed
	 * into recents. The unresolved id is what gets stored.
	 */
	public synchronized void selectLocation(String locationId, boolean skipPuttingToRecent) {
		assertThread();
		DebugLog.logDebugFormatted(LOG_TAG, "selectLocation: id=%s, sr=%b", locationId, skipPuttingToRecent);

		if (Utils.areEqual(mySelectedId, locationId)) return;
		String resolvedId = resolveId(locationId);
		if (resolvedId == null) {
			// nothing to do
		} else if (!skipPuttingToRecent) {
			// "#home" must be selected with skipPuttingToRecent set; release builds only log the
			// exception and go on.
			if ("#home".equals(locationId)) {
				IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
				if (DebugFlags.isDebugMode) {
					throw e;
				} else {
					Crashlytics.logException(e);
				}
			}

			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			Utils.assertNotNull(info, "info missing, id=" + locationId);
			// A missing info aborts the call: nothing enters recents and mySelectedId keeps its
			// old value.
			if (info == null) {
				Crashlytics.logException(new IllegalStateException("info missing, id=" + locationId));
				return;
			}
			putToRecentsAndPurgeOld(locationId);
		}

		mySelectedId = locationId;
		requestDelta().selection = true;
	}

	/**
	 * Inserts or moves the id, then trims to the cap. It requests no recents delta, so callers
	 * that need listeners told must do it themselves.
	 */
	public synchronized void putToRecentsAndPurgeOld(String locationId) {
		assertThread();
		if ("#home".equals(locationId)) {
			IllegalStateException e = new IllegalStateException("Home location not allowed in recents");
			if (DebugFlags.isDebugMode) {
				throw e;
			} else {
				Crashlytics.logException(e);
			}
		}
		putToRecents(locationId);
		purgeOldRecents();
	}

	/**
	 * Places the id right after the leading favorites. An existing favorite is left where it is;
	 * an existing non-favorite keeps its record and moves; a new id gets a non-favorite record.
	 * Example: in [F1, F2, X, Y], putting Y removes it to give [F1, F2, X], the last favorite
	 * index is 1, so Y goes in at 2: [F1, F2, Y, X]. Release builds swap "#home" for its resolved
	 * id after reporting it.
	 */
	private synchronized void putToRecents(String locationId) {
		assertThread();
		DebugLog.logDebugFormatted(LOG_TAG, "putToRecents: %s", locationId);
		if(TextUtils.isEmpty(locationId)) {
			if (DebugFlags.isDebugMode) throw new RuntimeException("locationId can't be null or empty");
			DebugLog.analyticsAssertNoLabel("locationId can't be null or empty");
		}

		if ("#home".equals(locationId)) {
			String message = "Home location not allowed in recents";
			if (DebugFlags.isDebugMode) {
				throw new RuntimeException(message);
			} else {
				DebugLog.analyticsAssert2(message, Utils.stackTraceElementsToString(Thread.currentThread().getStackTrace()));
				locationId = resolveId(locationId);
			}
		}

		// Read before any removal, to decide later whether a new record is needed and to keep the
		// old record's flag when moving.
		boolean hasRecent = myRecentLocationMap.containsKey(locationId);

		if (hasRecent) {
			RecentLocation recent = myRecentLocationMap.get(locationId);
			if (recent.isFavorite) {
				// Location is already in list and it's a favorite
				return;
			} else {
				// Move just at top. Saving isFavorite attribute
				myRecentLocations.remove(locationId);
			}
		}

		// Computed after the removal above, so the index matches the list as it now stands.
		int favoriteLocationIndex = findLastFavoriteLocationIndex();
		int locationIndex = favoriteLocationIndex >= 0 ? favoriteLocationIndex + 1 : 0;

		if (DebugFlags.isDebugMode && myRecentLocations.contains(locationId)) {
			throw new IllegalStateException("Duplicate location id" + locationId);
		}

		// Release builds skip the insert rather than add a second copy of the id.
		if (!myRecentLocations.contains(locationId)) {
			myRecentLocations.add(locationIndex, locationId);
		}

		if (!hasRecent) myRecentLocationMap.put(locationId, new RecentLocation());

		if (DebugFlags.isDebugMode && (!myRecentLocations.contains(locationId) || !myRecentLocationMap.containsKey(locationId))) {
			throw new IllegalStateException("Inconsistent recent location collection state");
		}

	}

	/**
	 * List.remove drops only the first occurrence, so if a copy is left, debug builds throw and
	 * release builds filter every remaining copy into a new list. The record is then dropped and a
	 * recents change is requested.
	 */
	public synchronized void removeRecent(String locationId) {
		assertThread();
		DebugLog.logDebugFormatted(LOG_TAG, "removeRecent: %s", locationId);
		myRecentLocations.remove(locationId);
		if (DebugFlags.isDebugMode && myRecentLocations.contains(locationId)) {
			throw new DuplicateRecentLocationException("Location was NOT removed " + locationId);
		}

		if (myRecentLocations.contains(locationId)) {
			myRecentLocations = ListUtils.filter(myRecentLocations, new ListUtils.Filter<String>() {
				@Override
				protected boolean condition() {
					return !item.equals(locationId);
				}
			});
		}
		myRecentLocationMap.remove(locationId);

		requestDelta().recents = true;
	}

	/**
	 * Flips the flag and moves the entry to the edge of the favorites block. Example: making X a
	 * favorite in [F1, X, Y] removes X to give [F1, Y]; the last favorite index is 0, so X goes
	 * back in at 1 and onRecentMoved fires (1, 1). Unfavoriting F1 in [F1, F2, X] gives [F2, X],
	 * then [F2, F1, X], firing (0, 1). "#home" and ids not in the map throw.
	 */
	public synchronized void setFavoriteLocation(String locationId, boolean isFavorite) {
		assertThread();
		DebugLog.logDebugFormatted(LOG_TAG, "setFavoriteLocation: %s, %b", locationId, isFavorite);
		if ("#home".equals(locationId)) {
			throw new RuntimeException("Home location not allowed in favorites");
		}
		String resolvedId = resolveId(locationId);
		if(TextUtils.isEmpty(resolvedId)) Crashlytics.logException(new IllegalStateException("locationId can't be null or empty"));

		if (!myRecentLocationMap.containsKey(resolvedId)) throw new RuntimeException("unknown location id" + resolvedId);

		RecentLocation recentLocation = myRecentLocationMap.get(resolvedId);
		if (recentLocation.isFavorite == isFavorite) return;

		// Taken before removal so the event can report where the entry came from.
		int previousPosition = myRecentLocations.indexOf(resolvedId);

		recentLocation.isFavorite = isFavorite;

		// Removing first keeps the entry out of the scan, so the scan sees only the other
		// favorites.
		myRecentLocations.remove(resolvedId);
		int favoriteLocationIndex = findLastFavoriteLocationIndex();
		int locationIndex = favoriteLocationIndex >= 0 ? favoriteLocationIndex + 1 : 0;

		boolean hasRecent = myRecentLocations.contains(locationId);
		if (DebugFlags.isDebugMode && hasRecent) {
			throw new IllegalStateException("Duplicate location " + locationId);
		}
		if (!hasRecent) {
			myRecentLocations.add(locationIndex, resolvedId);
		}

		onRecentMoved.dispatch(new RecentMoved(previousPosition, locationIndex));

		requestDelta().selection = true;
	}

	/**
	 * Index of the last entry in the unbroken run of favorites at the front, or -1 when the list
	 * is empty or starts with a non-favorite. [F, F, N, F] gives 1: a favorite after a
	 * non-favorite does not count. Every list id must have a map record or this throws.
	 */
	private int findLastFavoriteLocationIndex() {
		assertThread();
		int result = -1;
		int n = myRecentLocations.size();
		for (int i = 0; i < n; i++) {
			String locationId = myRecentLocations.get(i);
			if (!myRecentLocationMap.get(locationId).isFavorite) {
				break;
			}
			result = i;
		}
		return result;
	}

	public synchronized void readRecentLocationsJson(JSONObject json) throws JSONException {
		assertThread();
		readRecentLocationsJson(json, false);
	}

	/**
	 * Builds a new list from the "location" array. n is taken from the raw array, so skipped items
	 * still count toward the cap: with 80 entries of which 5 of the first 70 are unknown, 65 are
	 * loaded. Non-object items and ids with no LocationInfo are reported and skipped. With
	 * removeFavorites set, every loaded entry is flagged as a favorite.
	 */
	public synchronized void readRecentLocationsJson(JSONObject json, boolean removeFavorites) throws JSONException {
		assertThread();
		if(json==null) return;
		JSONArray ja = JsonUtil.toJsonArray(json.get("location"));
		int n = Math.min(ja.length(), MAX_RECENT_LOCATIONS_COUNT);
		myRecentLocations = new ArrayList<String>();
		DebugLog.logDebugFormatted(LOG_TAG, "readRecentLocationsJson: %d", n);
		for(int i=0;i<n;i++){
			Object ob = ja.get(i);
			if (!(ob instanceof JSONObject)) {
				DebugLog.analyticsAssert2("LocationManager.readRecentLocationsJson()", "ob=" + ob);
				continue;
			}
			JSONObject lo = ja.getJSONObject(i);
			String id = JsonUtil.getString(lo, "id");

			boolean isFavorite = JsonUtil.getBoolean(lo, "isFavorite", false);
			if (removeFavorites) isFavorite = true;

			// Normalized before lookup so the key matches what resolveId produces for the same
			// location.
			id = LocationUtil.normalizeId(id);

			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) {
				String message = "LocationManager.readRecentLocationsJson() " + "info missing, location restore skipped";
				DebugLog.logSevere(message);
				Crashlytics.setString("id", id);
				Crashlytics.logException(new IllegalStateException("info missing, location restore skipped"));
				continue;
			}
			myRecentLocations.add(id);
			myRecentLocationMap.put(id, new RecentLocation(isFavorite));
		}
		// Flags a full change; listeners hear of it on the next apply.
		myDelta = requestDelta();
		myDelta.all = true;
	}

	/**
	 * Restores home, selection and geo state. The fixed home and the selection are reset first, so
	 * absent keys leave them null. Geo info is read only when at least one of its keys is present,
	 * and an existing IpLocationInfo is reused. A fixed home is set only when its info is known;
	 * since the old home was just cleared, nothing is pushed into recents.
	 */
	public synchronized void readFavoriteLocationsJson(JSONObject json) throws JSONException {
		assertThread();
		if(json==null) return;
		myFixedHomeId = null;
		mySelectedId = null;
		myIsGeoLocationEnabled = JsonUtil.getBoolean(json, "geoLocationEnabled", false);

		JSONObject geoLocationJson = null;
		if(json.has("geoLocation")) geoLocationJson = json.getJSONObject("geoLocation");

		JSONObject lastGeoLocationJson = null;
		if(json.has("lastGeoLocation")) lastGeoLocationJson = json.getJSONObject("lastGeoLocation");
		if(geoLocationJson != null || lastGeoLocationJson != null) {
			myGeoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson);
			myGeoLocationInfo.apply();
		}
		if(json.has("ipLocation")){
			JSONObject ipLocationJson = json.getJSONObject("ipLocation");
			if(myIpLocationInfo == null) myIpLocationInfo = new IpLocationInfo();
			myIpLocationInfo.readJson(ipLocationJson);
		}

		String fixedHomeId = JsonUtil.getString(json, "homeLocationId");
		if(fixedHomeId != null) {
			if ( LocationInfoCollection.geti().get(fixedHomeId) != null) {
				try {
					// A failure here is logged and loading goes on with the selection step.
					setFixedHomeId(fixedHomeId);
				} catch (DuplicateRecentLocationException e) {
					DebugLog.logException(e);
					Crashlytics.logException(e);
				}
			} else {
				DebugLog.logSevere("home not found in LocationInfoCollection, homeId=" + fixedHomeId);
			}
		}

		String selectedId = JsonUtil.getString(json, "selectedId");
		// The stored selection is kept unresolved, such as "#home", but checked through its
		// resolved id; an unknown one falls back to the fixed home, which may be null.
		if (selectedId != null) {
			String resolvedSelectedId = resolveId(selectedId);
			if ( LocationInfoCollection.geti().get(resolvedSelectedId) != null) {
				mySelectedId = selectedId;
			} else {
				DebugLog.logSevere("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId);
				mySelectedId = myFixedHomeId;
			}
		}
		myDelta = requestDelta();
		myDelta.all = true;
	}
	
	/**
	 * Writes entries in list order; ids with no LocationInfo are reported and left out. isFavorite
	 * is written only when true, matching the false default used on read.
	 */
	public synchronized void writeRecentLocationsJson(JSONObject json){
		assertThread();
		DebugLog.logDebugFormatted(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
		JSONArray ja = new JSONArray();
		JsonUtil.putValue(json, "location", ja);
		for(int i=0;i<myRecentLocations.size();i++){
			String id = myRecentLocations.get(i);
			RecentLocation recentLocation = myRecentLocationMap.get(id);
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) {
				Crashlytics.setString("id", id);
				Crashlytics.logException(new IllegalStateException("location info is null, save skipped"));
				continue;
			}
			JSONObject jo = new JSONObject();
			JsonUtil.putValue(jo, "id", id);
			if(recentLocation.isFavorite) JsonUtil.putBoolean(jo, "isFavorite", true);
			try {
				// Putting at the current length appends; a JSONException here drops only this
				// entry.
				ja.put(ja.length(), jo);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Counterpart of readFavoriteLocationsJson. The geo object is always written, the ipLocation
	 * object only when an IP location is known, and the selection as stored, possibly "#home".
	 */
	public synchronized void writeFavoriteLocationsJson(JSONObject json) {
		assertThread();
		JsonUtil.putBoolean(json, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.putValue(json, "homeLocationId", myFixedHomeId);
		JsonUtil.putValue(json, "selectedId", mySelectedId);
		JSONObject geoLocationJson = new JSONObject();
		myGeoLocationInfo.writeJson(geoLocationJson);
		JsonUtil.putValue(json, "geoLocation", geoLocationJson);
		if(myIpLocationInfo != null){
			JSONObject ipLocationJson = new JSONObject();
			myIpLocationInfo.writeJson(ipLocationJson);
			JsonUtil.putValue(json, "ipLocation", ipLocationJson);
		}
	}

	public synchronized GeoLocationInfo getGeoLocationInfo() {
		assertThread();
		return myGeoLocationInfo;
	}

	public synchronized IpLocationInfo getIpLocationInfo() {
		assertThread();
		return myIpLocationInfo;
	}

	/**
	 * Once cleared, startIpLocationDetectTask may run again, since it throws while an IP location
	 * is known.
	 */
	public synchronized void discardIpLocationInfo() {
		assertThread();
		myIpLocationInfo = null;
	}

	/**
	 * "#home" resolves in this order: the geo id when geo-location is enabled and an id is known,
	 * then the fixed home, then the IP-detected id, then a built-in default id. Example:
	 * geo-location off, no fixed home, IP id "123" gives "123". Other ids are normalized; null
	 * gives null.
	 */
	public synchronized String resolveId(String id) {
		assertThread();
		if (id == null) return null;

		if ("#home".equals(id)) {
			if (myIsGeoLocationEnabled) {
				String geoLocationId = myGeoLocationInfo.getLocationId();
				if (geoLocationId != null) return geoLocationId;
			}
			if (myFixedHomeId != null) return myFixedHomeId;
			if (myIpLocationInfo != null) return myIpLocationInfo.getLocationId();
			return "2640729";
		}

		return LocationUtil.normalizeId(id);
	}

	/**
	 * Returns null and reports when the resolved id has no LocationInfo; otherwise the location's
	 * own city id.
	 */
	public String resolveCityId(String id) {
		assertThread();
		String resolvedId = resolveId(id);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info == null) {
			Crashlytics.setString("locationId", id);
			Crashlytics.logException(new IllegalStateException("location not found for id"));
			return null;
		}
		return info.resolveCityId();
	}

	public synchronized String resolveHomeId() {
		assertThread();
		return resolveId("#home");
	}

	public synchronized String getFixedHomeId() {
		assertThread();
		return myFixedHomeId;
	}

	public boolean isFixedHomeDefined() {
		return myFixedHomeId != null;
	}

	/**
	 * Setting the same value is a no-op. Replacing an existing home pushes the old home into
	 * recents without trimming and flags a full change; a first-time set flags only home. A null
	 * id is reported but still stored.
	 */
	public synchronized void setFixedHomeId(String id) {
		assertThread();
		if (Utils.areEqual(myFixedHomeId, id)) return;
		Utils.assertNotNull(id, "Setting fixedHomeId to null");
		if (id == null) {
			DebugLog.logSevere("setFixedHomeId(), myFixedHomeId is null");
		}
		String oldId = myFixedHomeId;
		myFixedHomeId = id;
		if (id != null && oldId != null) {
			// add old home location into recent locations list
			putToRecents(oldId);
			requestDelta().all = true;
		}
		requestDelta().home = true;
	}

	public synchronized String getLastGeoLocationId() {
		assertThread();
		return myGeoLocationInfo.getLocationId();
	}

	/**
	 * The flag is changed under the lock and watching is updated after it. Home is flagged because
	 * the answer for "#home" depends on this flag.
	 */
	public void setGeoLocationEnabled(boolean isEnabled) {
		assertThread();
		synchronized (this) {
			if (myIsGeoLocationEnabled == isEnabled) return;
			myIsGeoLocationEnabled = isEnabled;
			requestDelta().home = true;
		}
		updateGeoLocationWatching();
	}

	public synchronized boolean isGeoLocationEnabled() {
		assertThread();
		return myIsGeoLocationEnabled;
	}

	/**
	 * The pending delta is swapped out under the lock, so later mutations start a fresh one while
	 * this one is dispatched. Dispatch is queued on the task runner instead of calling listeners
	 * here. Returns false when nothing was pending.
	 */
	public boolean apply() {
		assertThread();
		Controller tr = SystemContext.getInstance().taskRunner;
		final LocationManagerDelta delta;
		synchronized (this) {
			if (myDelta == null) return false;
			delta = myDelta;
			myDelta = null;
		}

		tr.post(() -> {
			dispatchOnChange(delta);
			// The task runner takes a Kotlin function, so the lambda must return Unit.
			return kotlin.Unit.INSTANCE;
		});

		return true;
	}

	private void dispatchOnChange(LocationManagerDelta delta) {
		assertThread();
		SignalEvent event = new SignalEvent(Event.Companion.getChange(), delta);
		onChange.dispatch(event);
	}

	/**
	 * Always five decimals with a dot separator whatever the device locale: 12.3456789 gives
	 * "12.34568".
	 */
	public static String formatEarthCoordinate(double value) {
		return String.format(Locale.US, "%.5f", value);
	}

	/**
	 * A null info skips straight to selecting home. Otherwise the location is marked
	 * auto-detected; for a district its city's info is the one whose landscape is checked and,
	 * unless it already has the fixed village landscape id, set to "#global". The fixed home is
	 * set to the original id, not the city's. "#home" is then selected without entering recents.
	 */
	public void addFirstAutoDetectedLocation(LocationInfo info) {
		assertThread();
		if(info == null) {
			// nothing to do
		} else {
			info.setIsAutoDetected(true);
			String id = info.getId();

			ServerLocationInfo serverInfo = info.getServerInfo();
			if (serverInfo.isDistrict()) info = LocationInfoCollection.geti().get(serverInfo.getCityId());

			if (!"com.yowindow.village".equals(info.getLandscapeId())) {
				info.setLandscapeId("#global");
			}

			setFixedHomeId(id);
		}
		
		selectLocation("#home", true);
	}

	/**
	 * Both calls write into the same pending delta; nothing is dispatched until apply.
	 */
	public void selectHomeLocation(LocationInfo info) {
		assertThread();
		String id = info.getId();

		selectLocation("#home", true);

		setFixedHomeId(id);
	}

	/**
	 * Every mutator shares this one object until apply takes it.
	 */
	public synchronized LocationManagerDelta requestDelta() {
		assertThread();
		if (myDelta == null)
			myDelta = new LocationManagerDelta();
		return myDelta;
	}
	
	public synchronized void invalidate() {
		assertThread();
		requestDelta().all = true;
	}
	
	/**
	 * Disposes the previous monitor when a different one is given.
	 */
	public void setGeoLocationMonitor(IGeoLocationMonitor monitor) {
		assertThread();
		if (myGeoLocationMonitor == monitor) return;
		if (myGeoLocationMonitor != null) myGeoLocationMonitor.dispose();
		myGeoLocationMonitor = monitor;
	}

	public IGeoLocationMonitor getGeoLocationMonitor() {
		assertThread();
		return myGeoLocationMonitor;
	}

	public synchronized boolean hasRecent(String id) {
		assertThread();
		return myRecentLocations.indexOf(id) != -1;
	}

	/**
	 * Location-specific provider choice, with no global default. For "#home" with a station, the
	 * location's "current" provider is used directly. Otherwise the location's provider, then the
	 * weather manager's only when it dictates this request. Returns null when the city has no info
	 * or nothing is found.
	 */
	public String findProviderId(String id, String request) {
		assertThread();
		String cityId = resolveCityId(id);
		LocationInfo info = LocationInfoCollection.geti().get(cityId);
		if (info == null) return null;

		if (Utils.areEqual(id, "#home") && "current".equals(request) && info.getStationInfo() != null) {
			return info.getProviderId("current");
		}

		String providerId = info.getProviderId(request);
		if (providerId == null && WeatherManager.geti().isClientDictatesProvider(request)) {
			providerId = WeatherManager.geti().resolveProviderId(request);
		}

		// One forecast provider id is swapped for a fixed fallback id when the location is not in
		// the USA.
		if ("forecast".equals(request) && "nws".equals(providerId) && !info.isUsa()) {
			providerId = "yrno";
		}

		return providerId;
	}

	/**
	 * Full fallback chain: the location-specific choice, the weather manager's setting, the
	 * server's provider for the city, the USA forecast provider for US forecasts, then the
	 * manager's resolved default. The same non-USA forecast swap is applied at the end.
	 */
	public String resolveProviderId(String id, String request) {
		assertThread();
		String cityId = resolveCityId(id);
		LocationInfo info = LocationInfoCollection.geti().get(cityId);

		String providerId = findProviderId(id, request);
		if (providerId == null) providerId = WeatherManager.geti().getProviderId(request);
		if (providerId == null) providerId = info.getServerInfo().getProviderId(request);
		if (providerId == null && "forecast".equals(request) && info.isUsa()) providerId = WeatherManager.geti().getUsaForecastProviderId();
		if (providerId == null) providerId = WeatherManager.geti().resolveProviderId(request);

		if ("forecast".equals(request) && "nws".equals(providerId) && !info.isUsa()) {
			providerId = "yrno";
		}
		return providerId;
	}

	/**
	 * Ignores user and location overrides: the server's provider for the city, else the manager's
	 * resolved default.
	 */
	public String resolveDefaultProviderId(String id, String request) {
		assertThread();
		id = resolveCityId(id);
		LocationInfo info = LocationInfoCollection.geti().get(id);
		String result = info.getServerInfo().getProviderId(request);
		if (result == null) result = WeatherManager.geti().resolveProviderId(request);
		return result;
	}

	public WeatherRequest createWeatherRequest(String id, String requestId) {
		assertThread();
		return createWeatherRequest(id, requestId, null);
	}

	/**
	 * Only "current", "forecast" and "nowcasting" are accepted. An explicit provider wins;
	 * otherwise findProviderId gets the unresolved id, so the "#home" station rule can apply. For
	 * "current" requests a params map is always created, and a station id and an "icao" param are
	 * filled in when the location is known.
	 */
	public WeatherRequest createWeatherRequest(String id, String requestId, String providerId) {
		assertThread();
		if (id == null) throw new IllegalArgumentException("locationId is null");
		if ("".equals(id)) throw new IllegalArgumentException("locationId is an empty string");
		if (requestId == null) throw new IllegalArgumentException("requestId is null");
		if (!"current".equals(requestId) && !"forecast".equals(requestId) && !"nowcasting".equals(requestId)) throw new IllegalArgumentException("Unexpected requestId=" + requestId);
		String resolvedId = resolveId(id);

		WeatherRequest req = new WeatherRequest(resolvedId, requestId);
		req.setProviderId(providerId == null ? findProviderId(id, requestId) : providerId);

		if ("current".equals(requestId)) {
			req.params = new HashMap<String, String>();
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			if (info != null) {
				StationInfo station = info.getStationInfo();
				String stationId = station != null ? station.getId() : null;
				req.setStationId(stationId);
				String icao = info.getIcao();
				if (icao != null) req.params.put("icao", icao);
			}
		}

		return req;
	}

	/**
	 * Asks the cache for the record with no callback, so the caller gets no result from this call.
	 */
	public void updateWeatherFromCache(String id, String requestId) {
		assertThread();
		WeatherRequest req = createWeatherRequest(id, requestId);
		WeatherManager.geti().getCache().asyncRequestRecord(req, null);
	}

	/**
	 * With no visited geo-locations it returns the cached record for the resolved home. Otherwise
	 * the search starts from the last, newest entry of the visited history.
	 */
	public void findBestTransientWeatherRecord(final boolean onlyImmediate, final String requestId, final WeatherCacheRecord.Callback callback) {
		assertThread();
		final ArrayList<String> history = myGeoLocationMonitor.getVisitedLocationIds();

		if (history.size() == 0) {
			String id = resolveHomeId();
			final WeatherRequest req = createWeatherRequest(id, requestId);
			if (DebugLog.verboseMode) DebugLog.logDebug("No geo-locations found, looking for resolved home weather, request...\n" + req);
			WeatherManager.geti().getCache().asyncRequestRecord(req, new WeatherCacheRecord.Callback() {
				@Override
				public void run(WeatherCacheRecord record) {
					if (DebugLog.verboseMode) DebugLog.logDebug("resolved home, record...\n" + record);
					callback.run(record);
				}
			});
			return;
		}

		if (DebugLog.verboseMode) DebugLog.logDebug("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...");
		deepFindBestTransientWeatherRecord(onlyImmediate, requestId, history.size() - 1, new WeatherCacheRecord.Callback() {
			@Override
			public void run(WeatherCacheRecord record) {
				callback.run(record);
			}
		});
	}

	/**
	 * Walks the visited history backward one cached record at a time, each step waiting for the
	 * cache callback. Index -1 ends with null. Example, radius 15 km, history [A at 3 km, B at 20
	 * km, C at 5 km]: starting at C, an updated C record is returned at once; otherwise B is out
	 * of range and yields null, so C is returned when it is unexpired with a download time, or
	 * when it just has a download time, else null. A is never checked.
	 */
	private void deepFindBestTransientWeatherRecord(final boolean onlyImmediate, final String requestId, final int index, final WeatherCacheRecord.Callback callback) {
		assertThread();
		ArrayList<String> history = myGeoLocationMonitor.getVisitedLocationIds();
		if (index == -1) {
			callback.run(null);
			return;
		}

		final String locationId = history.get(index);
		final LocationInfo info = LocationInfoCollection.geti().get(locationId);

		final WeatherRequest req = createWeatherRequest(locationId, requestId);

		WeatherManager.geti().getCache().asyncRequestRecord(req, new WeatherCacheRecord.Callback() {
			@Override
			public void run(final WeatherCacheRecord record) {
				EarthPosition pos = info.getEarthPosition();
				String geoId = myGeoLocationInfo.getLocationId();
				LocationInfo geoInfo = LocationInfoCollection.geti().get(geoId);
				EarthPosition geoPos = geoInfo.getEarthPosition();

				// Distance in meters, the same unit as the radius; it is divided by 1000 only for
				// the log.
				double distance = Utils.haversineDistance(pos.getLatitude(), pos.getLongitude(), geoPos.getLatitude(), geoPos.getLongitude());
				boolean inRange = distance < myTransientWeatherRadiusMeters;
				boolean hasUpdated = record != null && record.isUpdated();

				if (DebugLog.verboseMode) DebugLog.logDebug("old geo-location, name=" + info.getName() + ", id=" + info.getId()
						+ ", distance=" + (distance / 1000)
						+ ", insideRadius=" + inRange + ", expired=" + (record != null ? record.isExpired() : "null")
						+ ", updated=" + (record != null ? hasUpdated : "null") + ", home name=" + geoInfo.getName());

				if (!inRange) {
					callback.run(null);
					return;
				}

				if (hasUpdated) {
					callback.run(record);
					return;
				}

				// Preference order after the deeper search: a deeper updated record, this
				// unexpired record, a deeper unexpired record, then this record whatever its age.
				deepFindBestTransientWeatherRecord(onlyImmediate, requestId, index - 1, new WeatherCacheRecord.Callback() {
					@Override
					public void run(WeatherCacheRecord deepRecord) {
						if (deepRecord != null && deepRecord.isUpdated()) {
							callback.run(deepRecord);
							return;
						}

						// A record with no download time is reported and passed over for the next
						// option.
						if (record != null && !record.isExpired()) {
							if (record.getDownloadTime()!=null) {
								callback.run(record);
								return;
							}
							Crashlytics.logException(new IllegalStateException("record.getDownloadTime() is null"));
						}

						if (deepRecord != null && !deepRecord.isExpired()) {
							if (deepRecord.getDownloadTime()!=null) {
								callback.run(deepRecord);
								return;
							}
							Crashlytics.logException(new IllegalStateException("record.getDownloadTime() is null"));
						}

						if (record == null) {
							callback.run(null);
							return;
						}

						if (record.getDownloadTime()!=null) callback.run(record);
						else {
							callback.run(null);
							Crashlytics.logException(new IllegalStateException("record.getDownloadTime() is null"));
						}
					}
				});

			}
		});
	}

	/**
	 * Throws while an IP location is known. Sends one "auto" server request; the result arrives in
	 * onIpLocationDetectFinish.
	 */
	public LocationInfoDownloadTask startIpLocationDetectTask() {
		assertThread();
		if(myIpLocationInfo!=null){
			throw new IllegalStateException("myIpLocactionInfo is already known");
		}
		ServerLocationInfoRequest serverLocationInfoRequest = new ServerLocationInfoRequest("auto");
		serverLocationInfoRequest.clientItem = "IpLocationDetectTask";
		myIpLocationDetectTask = new LocationInfoDownloadTask(serverLocationInfoRequest, this);
		myIpLocationDetectTask.setName("IpLocationDetectTask");
		myIpLocationDetectTask.onFinishSignal.add(onIpLocationDetectFinish);
		myIpLocationDetectTask.start();
		return myIpLocationDetectTask;
	}
	
	public boolean isIpLocationDetectTaskPending() {
		assertThread();
		return (myIpLocationDetectTask!=null && myIpLocationDetectTask.isRunning());
	}

	/**
	 * Collects short ids of the location's photo landscapes that are registered in
	 * LandscapeInfoCollection and not yet notified. A null id or a location with no landscape
	 * items gives an empty array.
	 */
	public String[] findLandscapesToNotifyAbout(String id) {
		assertThread();
		if(id==null) return new String[0];
		LocationInfo info = LocationInfoCollection.geti().get(id);
		ServerLocationInfo serverInfo = info.getServerInfo();
		ServerLocationInfo.LandscapeItem[] server = serverInfo.getLandscapeItems();
		if(server==null || server.length==0) return new String[0];
		ArrayList<String> res = new ArrayList<String>();
		int count = server.length;
		for(int i=0;i<count;i++){
			ServerLocationInfo.LandscapeItem item = server[i];
			String shortId = item.shortId;
			String landscapeUrl = LandscapeServer.resolvePhotoLandscapeUrl(shortId);
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeUrl);
			if(landscapeInfo==null) {
				continue;
			} else if(landscapeInfo.isNotified()){
				continue;
			}
			res.add(shortId);
		}
		return res.toArray(new String[res.size()]);
	}
	
	/**
	 * Marks each registered, not yet notified landscape of the location and applies it, then
	 * applies the collection once.
	 */
	public void markAllLandscapesNotified(String id) {
		assertThread();
		if (id == null) return;
		LocationInfo info = LocationInfoCollection.geti().get(id);
		ServerLocationInfo serverInfo = info.getServerInfo();
		ServerLocationInfo.LandscapeItem[] server = serverInfo.getLandscapeItems();
		if(server==null || server.length==0) return;
		int count = server.length;
		for(int i=0;i<count;i++){
			ServerLocationInfo.LandscapeItem item = server[i];
			String shortId = item.shortId;
			String landscapeUrl = LandscapeServer.resolvePhotoLandscapeUrl(shortId);
			LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeUrl);
			if(landscapeInfo==null || landscapeInfo.isNotified()){
				continue;
			}
			landscapeInfo.setNotified(true);
			landscapeInfo.apply();
		}
		LandscapeInfoCollection.geti().apply();
	}

	/**
	 * A read-only view of the current list, not a copy; attempts to change it throw
	 * UnsupportedOperationException.
	 */
	public synchronized List<String> getRecentLocations() {
		assertThread();
		return Collections.unmodifiableList(myRecentLocations);
	}

	public LocationInfoDownloadTask getIpLocationDetectTask() {
		assertThread();
		return  myIpLocationDetectTask;
	}

	public void setTransientWeatherRadiusMeters(long value) {
		assertThread();
		if (myTransientWeatherRadiusMeters == value) return;
		myTransientWeatherRadiusMeters = value;
	}

	public Timer getLiveTimer() {
		assertThread();
		return myLiveTimer;
	}
	
	public void setMainThreadProtectionEnabled(boolean isEnabled) {
		myIsMainThreadProtectionEnabled = isEnabled;
	}

	/**
	 * A no-op until protection is enabled; then the task runner checks the current thread.
	 */
	private void assertThread() {
		if (!myIsMainThreadProtectionEnabled) return;
		SystemContext.getInstance().taskRunner.checkThread();
	}

	/**
	 * from and to are list indices taken before removal and after reinsertion.
	 */
	public static class RecentMoved extends Event {
		public int from;
		public int to;

		public RecentMoved(int from, int to) {
			super(Companion.getChange());
			this.from = from;
			this.to = to;
		}
	}
}
