/*
 * Static reads and writes of one flag kept in the shared Options JSON.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * Whether the wallpaper shows the weather: "showWeather" inside the "wallpaper" object of the
 * Options JSON, true when missing.
 */
public class ShowWeatherSettings {
    public static boolean isShowWeather() {
        // Reading passes false, so a missing "wallpaper" object is not created; a missing key
        // reads as true.
        return JsonUtil.getBoolean(getWallpaperJson(false), "showWeather", true);
    }

    public static void setShowWeather(boolean value) {
        JsonUtil.setBoolean(getWallpaperJson(true), "showWeather", value);
        // Only a write invalidates the writable options; reads never do.
        Options.getWrite().invalidate();
    }

    private static JSONObject getWallpaperJson(boolean create) {
        return JsonUtil.getOrCreateObject(Options.geti(create).getJson(), "wallpaper", create);
    }
}
