/*
 * Reads never create the "sound" object, so a missing one gives 0.5. setVolume creates it when
 * needed, stores the float as a double, and always invalidates, even for an unchanged value.
 */
package yo.host.options;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * The app's sound volume, 0 (off) to 1, in the options JSON under "sound".
 */
public class SoundVolume {
	public static float getVolume() {
		return JsonUtil.getFloat(getSoundJson(false), "volume", 0.5f);
	}

	public static void setVolume(float value) {
		JsonUtil.setDouble(getSoundJson(true), "volume", value);
		Options.getWrite().invalidate();
	}

	private static JSONObject getSoundJson(boolean create) {
		return JsonUtil.getOrCreateObject(Options.geti(create).getJson(), "sound", create);
	}
}
