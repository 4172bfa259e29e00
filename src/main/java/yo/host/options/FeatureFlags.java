/*
 * Every flag is a boolean in the "feature" object. Reads use the read options and never create
 * that object, so a missing object or key gives each getter's default. Writes use the write
 * options, which create "feature" when it is absent, and then invalidate.
 */
package yo.host.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * Flags of the main screen's HUD and search in the options JSON under "feature": whether the HUD
 * is open, which of its parts (header, forecastPanel, timeBar) show, the tablet's single smart
 * card mode, panel morphing and expansion, the HUD swipe tutorial, the search keyboard state and
 * the last city of the geo location.
 */
public class FeatureFlags {
	public static boolean isHudOpen() {
		return getBoolean("hudOpen", true);
	}

	public static void setHudOpen(boolean value) {
		putBoolean("hudOpen", value);
	}

	/**
	 * The HUD shows while it is open.
	 */
	public static boolean isHudEnabled() {
		return isHudOpen();
	}

	/**
	 * Whether a part of the HUD shows: "header", "forecastPanel" or "timeBar".
	 */
	public static boolean isEnabled(String part) {
		// The part name itself is the key, so an unknown part reads as true.
		return getBoolean(part, true);
	}

	public static boolean isSingleSmartCardMode() {
		return getBoolean("singleSmartCardMode", false);
	}

	/**
	 * Whether the panel may morph between open and closed on a drag.
	 */
	public static boolean isAllowed() {
		return getBoolean("morphAllowed", true);
	}

	public static boolean isExpandDisabled() {
		return getBoolean("expandDisabled", false);
	}

	public static boolean isHudSwipeDisabled() {
		return getBoolean("hudSwipeDisabled", false);
	}

	public static boolean isSearchKeyboardOpen() {
		return getBoolean("searchKeyboardOpen", true);
	}

	public static void setSearchKeyboardOpen(boolean value) {
		putBoolean("searchKeyboardOpen", value);
	}

	public static String getLastCityId() {
		return JsonUtil.getString(getJson(false), "lastCityId", null);
	}

	public static void setLastCityId(String value) {
		// Unlike the boolean setters, this writes and invalidates even when the id is unchanged.
		JsonUtil.putString(getJson(true), "lastCityId", value);
		Options.getWrite().invalidate();
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		return JsonUtil.getBoolean(getJson(false), key, defaultValue);
	}

	private static void putBoolean(String key, boolean value) {
		// Reading with the opposite default makes an absent key always count as a change. For
		// example, setHudOpen(true) with no stored key reads false and writes true, while a stored
		// true returns early without invalidating.
		if (getBoolean(key, !value) == value) return;
		JsonUtil.putBoolean(getJson(true), key, value);
		Options.getWrite().invalidate();
	}

	private static JSONObject getJson(boolean toWrite) {
		return JsonUtil.getOrCreateObject(Options.geti(toWrite).getJson(), "feature", toWrite);
	}
}
