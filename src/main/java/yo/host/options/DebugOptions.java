/*
 * Static getters and setters for developer settings stored in the "debug" object of the options
 * JSON, with a nested Parallax class for the object at "debug/parallax". Getters fetch the object
 * read-only and return a default when a key is missing. Setters fetch it with toWrite true, put
 * the value and invalidate the write options. A write fetch also posts a further invalidate to the
 * task runner, so each setter that writes causes one immediate and one queued invalidation.
 */
package yo.host.options;

import kotlin.Unit;

import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;

import yo.host.settings.BuildDefaults;
import yo.host.settings.HostModel;
import yo.lib.model.repository.Options;

public class DebugOptions {
	public DebugOptions() {
	}

	public static boolean isPanelVisible() {
		return JsonUtil.getBoolean(getDebugOptions(false), "panel", false);
	}

	public static void setPanelVisible(boolean panelVisible) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putBoolean(json, "panel", panelVisible);
		Options.getWrite().invalidate();
	}

	public static boolean isVisible() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "visibility", false);
	}

	public static void setVisible(boolean visible) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putBoolean(json, "visibility", visible);
		Options.getWrite().invalidate();
	}

	public static boolean isFpsCounter() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "fpsCounter", false);
	}

	public static void setFpsCounter(boolean fpsCounter) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putBoolean(json, "fpsCounter", fpsCounter);
		Options.getWrite().invalidate();
	}

	public static boolean isTomorrowVisible() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "tomorrowVisible", false);
	}

	public static void setTomorrowVisible(boolean value) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putBoolean(json, "tomorrowVisible", value);
		Options.getWrite().invalidate();
	}

	public static boolean isVirtualReality() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "virtualReality", false);
	}

	public static boolean isFlagC() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "c", false);
	}

	public static boolean isSocialLinkDisabled() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "socialLinkDisabled", false);
	}

	public static boolean isOn() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "on", false);
	}

	public static void setOn(boolean on) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putBoolean(json, "on", on);
		Options.getWrite().invalidate();
	}

	public static boolean isLandscapesLockingDisabled() {
		JSONObject json = getDebugOptions(false);
		return JsonUtil.getBoolean(json, "isLandscapesLockingDisabled", false);
	}

	public static void setLandscapesLockingDisabled(boolean on) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putBoolean(json, "isLandscapesLockingDisabled", on);
		Options.getWrite().invalidate();
	}

	public static String getServerUrl() {
		JSONObject json = getDebugOptions(false);
		// Returns null when no server override has been stored.
		return JsonUtil.getString(json, "serverUrl", (String)null);
	}

	public static void setServerUrl(String value) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putString(json, "serverUrl", value);
		Options.getWrite().invalidate();
	}

	/**
	 * Shared accessor for the debug object: toWrite picks the read or write options instance and
	 * is passed to getObject for the nested key. The posted invalidate runs later on the task
	 * runner thread, separately from the invalidate each setter makes itself.
	 */
	private static JSONObject getDebugOptions(boolean toWrite) {
		JSONObject generalJson = Options.geti(toWrite).getJson();
		JSONObject json = JsonUtil.getObject(generalJson, "debug", toWrite);
		if (toWrite) SystemContext.getInstance().taskRunner.post(() -> invalidateOptions());
		return json;
	}

	/**
	 * Returns null as the Unit value required by the lambda posted from getDebugOptions.
	 */
	private static Unit invalidateOptions() {
		Options.getWrite().invalidate();
		return null;
	}

	public static String getAndroidLocationMonitor() {
		JSONObject json = getDebugOptions(false);
		// The default depends on the build's store: HUAWEI builds get huawei_fused and all others
		// get google_fused; a stored value overrides either.
		String defaultValue = (BuildDefaults.defaultStore.equals(HostModel.Store.HUAWEI) ? "huawei_fused" : "google_fused");
		return JsonUtil.getString(json, "android_location_monitor", defaultValue);
	}

	public static void setAndroidLocationMonitor(String monitor) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putString(json, "android_location_monitor", monitor);
		Options.getWrite().invalidate();
	}

	public static int getMinimalHoursToFillScreen() {
		JSONObject json = getDebugOptions(false);
		// Defaults to 15 hours when unset.
		return JsonUtil.getInt(json, "minimal_hours_to_fill_screen", 15);
	}

	public static void setMinimalHoursToFillScreen(int value) {
		JSONObject json = getDebugOptions(true);
		JsonUtil.putInt(json, "minimal_hours_to_fill_screen", value);
		Options.getWrite().invalidate();
	}

	public static class Parallax {
		public static boolean isPanelVisible() {
			return JsonUtil.getBoolean(getParallaxJson(false), "panel", false);
		}

		public static void setPanelVisible(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "panel", value);
			Options.getWrite().invalidate();
		}

		public static boolean isEnabled() {
			return JsonUtil.getBoolean(getParallaxJson(false), "enabled", false);
		}

		public static void setEnabled(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "enabled", value);
			Options.getWrite().invalidate();
		}

		public static int getQuality() {
			// Returns -1 when no quality has been stored.
			return JsonUtil.getInt(getParallaxJson(false), "quality", -1);
		}

		public static void setQuality(int quality) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putInt(json, "quality", quality);
			Options.getWrite().invalidate();
		}

		public static float getFocus() {
			// NaN marks an unset focus, and NaN compares unequal to every value, itself included.
			return JsonUtil.getFloat(getParallaxJson(false), "focus", Float.NaN);
		}

		public static void setFocus(float value) {
			// Skips the write when the stored value is equal. An unset focus is NaN, which never
			// equals anything, so the first set always writes, and setting NaN writes every time.
			if (getFocus() == value) {
				return;
			}
			JSONObject json = getParallaxJson(true);
			JsonUtil.setDouble(json, "focus", (double)value);
			Options.getWrite().invalidate();
		}

		public static void loadRadius(Point2 point) {
			// The radius object is read with toWrite false; when x or y is missing the point
			// receives NaN for that axis.
			JSONObject json = JsonUtil.getObject(getParallaxJson(false), "radius", false);
			point.setX(JsonUtil.getFloat(json, "x", Float.NaN));
			point.setY(JsonUtil.getFloat(json, "y", Float.NaN));
		}

		public static void saveRadius(Point2 point) {
			// Both axes are written together into the radius object, fetched with toWrite true.
			JSONObject json = JsonUtil.getObject(getParallaxJson(true), "radius", true);
			JsonUtil.setDouble(json, "x", (double)point.getX());
			JsonUtil.setDouble(json, "y", (double)point.getY());
			Options.getWrite().invalidate();
		}

		public static boolean isRadiusLocked() {
			return JsonUtil.getBoolean(getParallaxJson(false), "radiusLock", false);
		}

		public static void setRadiusLocked(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "radiusLock", value);
			Options.getWrite().invalidate();
		}

		public static boolean isSpeedVisible() {
			return JsonUtil.getBoolean(getParallaxJson(false), "speedVisible", false);
		}

		public static void setSpeedVisible(boolean value) {
			JSONObject json = getParallaxJson(true);
			JsonUtil.putBoolean(json, "speedVisible", value);
			Options.getWrite().invalidate();
		}

		public static float getSpeedRps() {
			return JsonUtil.getFloat(getParallaxJson(false), "speedRps", Float.NaN);
		}

		public static void setSpeedRps(float value) {
			// Same NaN rule as setFocus: an unset speed never matches, so the first call writes.
			if (getSpeedRps() == value) {
				return;
			}
			JSONObject json = getParallaxJson(true);
			JsonUtil.setDouble(json, "speedRps", (double)value);
			Options.getWrite().invalidate();
		}

		/**
		 * The slash path reaches parallax nested under debug; as in getDebugOptions, a write fetch
		 * also posts an invalidate to the task runner.
		 */
		private static JSONObject getParallaxJson(boolean toWrite) {
			JSONObject generalJson = Options.geti(toWrite).getJson();
			JSONObject json = JsonUtil.getObject(generalJson, "debug/parallax", toWrite);
			if (toWrite) SystemContext.getInstance().taskRunner.post(() -> invalidateOptions());
			return json;
		}

		/**
		 * Unit-returning target for the lambda posted from getParallaxJson.
		 */
		private static Unit invalidateOptions() {
			Options.getWrite().invalidate();
			return null;
		}
	}
}
