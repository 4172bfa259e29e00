/*
 * Reads use the read options and writes use the write options, followed by invalidate. Both
 * setters compare with the stored value first, so an unchanged value neither writes nor
 * invalidates.
 */
package yo.host.config.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * The inspector's state in the options JSON: whether it is open, and whether the user ever swiped
 * its pages.
 */
public class HudSwipeOptions {
	public static boolean isOpen() {
		return JsonUtil.getBoolean(getJson(false), "inspectorOpen", false);
	}

	public static void setOpen(boolean value) {
		if (isOpen() == value) return;
		JsonUtil.putBoolean(getJson(true), "inspectorOpen", value);
		Options.getWrite().invalidate();
	}

	public static boolean wasSwiped() {
		return JsonUtil.getBoolean(getJson(false), "inspectorSwiped", false);
	}

	/**
	 * One-way: once set, nothing here clears the flag.
	 */
	public static void markSwiped() {
		if (wasSwiped()) return;
		JsonUtil.putBoolean(getJson(true), "inspectorSwiped", true);
		Options.getWrite().invalidate();
	}

	private static JSONObject getJson(boolean toWrite) {
		return Options.geti(toWrite).getJson();
	}
}
