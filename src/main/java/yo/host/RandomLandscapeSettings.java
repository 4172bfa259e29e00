/*
 * Holds the random-landscape rotation and maps a location id to the landscape id it should show.
 * Changes are batched: callers call markDirty, and flushIfDirty then writes the rotation's state
 * under locationManager/random in the writable options and invalidates them. readRandomSettings
 * loads the state from the same path in the readable options. The start and lookup methods require
 * the main thread.
 */
package yo.host;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.json.JsonUtil;

import yo.host.settings.HostModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public final class RandomLandscapeSettings  /**
 * Random landscape logic
 */
 {

	private boolean dirty;

	private final RandomLandscapeManager random = new RandomLandscapeManager(this);

	public final RandomLandscapeManager getRandom() {
		return this.random;
	}

	public final void start() {
		SystemContext.getInstance().requireMainThread();
		getRandom().start();
	}

	public final void markDirty() {
		this.dirty = true;
	}

	public final void flushIfDirty() {
		if (!this.dirty) {
			return;
		}
		// The flag is cleared before saving, so a save that throws is not retried by the next
		// flush unless markDirty is called again.
		this.dirty = false;
		saveSettings();
	}

	private final void saveSettings() {
		writeRandomSettings();
		Options.getWrite().invalidate();
	}

	private final void writeRandomSettings() {
		Options write = Options.getWrite();
		JSONObject locationManagerJson = JsonUtil.getJson(write.getJson(), "locationManager", true);
		JSONObject randomJson = JsonUtil.getJson(locationManagerJson, "random", true);
		try {
			getRandom().saveState(randomJson);
		} catch (JSONException e) {
			// Write failures surface as unchecked exceptions, while readRandomSettings passes
			// JSONException on to its caller.
			throw new RuntimeException(e);
		}
	}

	public final void readRandomSettings() throws JSONException {
		Options read = Options.getRead();
		JSONObject locationManagerJson = JsonUtil.getJsonOrNull(read.getJson(), "locationManager");
		JSONObject randomJson = JsonUtil.getJsonOrNull(locationManagerJson, "random");
		getRandom().loadState(randomJson);
	}

	public final String resolveLandscapeId(String locationId) {
		SystemContext.getInstance().requireMainThread();
		String result = findLandscapeIdForLocation(locationId);
		// A "#random" placeholder is replaced by the rotation's current id.
		return result != null ? resolveRandomPlaceholder(result) : (String) null;
	}

	public final String findLandscapeIdForLocation(String locationId) {
		SystemContext.getInstance().requireMainThread();
		YoHost host = YoHost.getInstance();
		HostModel model = host.getModel();
		LocationManager locationManager = model.getLocationManager();
		String cityId = locationManager.resolveCityId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(cityId);
		// A city missing from the collection falls back to the village landscape.
		if (info == null) {
			return "com.yowindow.village";
		}
		String landscapeId = info.findLandscapeId();
		String geoLandscapeId = locationManager.getGeoLocationInfo().getLandscape();
		// Example: locationId "#home" with geo enabled, a city landscape of "#global" and no geo
		// landscape. The global branch picks the village, and the system branch keeps it because
		// the geo id is null. Any path that still leaves null ends at the village, so the result
		// is never null.
		boolean system = "#home".equals(locationId) && locationManager.isGeoLocationEnabled();
		boolean global = "#global".equals(landscapeId);
		if (global) {
			landscapeId = !locationManager.isGeoLocationEnabled() || geoLandscapeId == null ? "com.yowindow.village" : geoLandscapeId;
		}
		if (system) {
			// With an emulated layout, the home location uses the geo landscape, or the village
			// when there is none, even over an explicitly chosen city landscape.
			if (DeviceConfig.emulatedLayout) {
				landscapeId = geoLandscapeId != null ? geoLandscapeId : "com.yowindow.village";
			} else if (landscapeId == null || global) {
				landscapeId = geoLandscapeId != null ? geoLandscapeId : landscapeId;
			}
		}
		if (landscapeId == null) {
			landscapeId = "com.yowindow.village";
		}
		return landscapeId;
	}

	public final String resolveRandomPlaceholder(String id) {
		SystemContext.getInstance().requireMainThread();
		if (id == null) {
			return null;
		}
		return "#random".equals(id) ? getRandom().getCurrentId() : id;
	}
}
