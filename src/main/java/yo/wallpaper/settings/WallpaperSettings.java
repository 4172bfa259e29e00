/*
 * Static accessors for wallpaper preferences kept as keys of a "wallpaper" JSON object inside the
 * shared Options document, with the nested objects "parallax", "shift" and "sound". Getters pass
 * create=false and supply a default value. Setters pass create=true, write the key, and then call
 * Options.getWrite().invalidate(). The view classes read these values during layout, so a changed
 * setting takes effect at their next layout pass.
 */
package yo.wallpaper.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.YoHost;
import yo.lib.android.DeviceProfile;
import yo.lib.model.repository.Options;

public class WallpaperSettings {

    public static void setSelectedLandscapeId(String value) {
        JsonUtil.setString(getWallpaperJson(true), "selectedLandscapeId", value);
        Options.getWrite().invalidate();
    }

    public static String getSelectedLandscapeId() {
        return JsonUtil.getString(getWallpaperJson(false), "selectedLandscapeId", null);
    }

    public static void setDynamic(boolean value) {
        JsonUtil.setBoolean(getWallpaperJson(true), "dynamic", value);
        Options.getWrite().invalidate();
    }

    public static boolean isDynamic() {
        return JsonUtil.getBoolean(getWallpaperJson(false), "dynamic", true);
    }

    public static boolean isParallaxEnabled() {
        return JsonUtil.getBoolean(JsonUtil.getObject(getWallpaperJson(false), "parallax"), "enabled", false);
    }

    /**
     * Goes through getOrCreateObject with create=true so that a missing "parallax" object is added
     * before "enabled" is written into it.
     */
    public static void setParallaxEnabled(boolean value) {
        JsonUtil.setBoolean(JsonUtil.getOrCreateObject(getWallpaperJson(true), "parallax", true), "enabled", value);
        Options.getWrite().invalidate();
    }

    /**
     * Stored data may hold only an "enabled" flag, an older format with no "volume" key. For
     * example {"enabled":true} gives 0.1f, {"enabled":false} gives 0f, and
     * {"enabled":true,"volume":0.5} gives 0.5.
     */
    public static float getVolume() {
        JSONObject json = getSoundJson(false);
        if (json != null && json.has("enabled") && !json.has("volume")) {
            // backward compatibility: only the enabled flag was stored
            boolean enabled = JsonUtil.getBoolean(json, "enabled", false);
            return enabled ? 0.1f : 0f;
        }
        return JsonUtil.getFloat(json, "volume", 0f);
    }

    public static void setFullScreen(boolean value) {
        JsonUtil.setBoolean(getShiftJson(true), "enabled", value);
        Options.getWrite().invalidate();
    }

    /**
     * The stored "shift.enabled" value overrides the computed default. The default is false only
     * when the device is not a known device and the remote flag "wallpaper_full_screen_default" is
     * true. In every other case it is true.
     */
    public static boolean isFullScreen() {
        boolean useAndroidDefault = YoHost.getInstance().getRemoteConfigController().getConfigBoolean("wallpaper_full_screen_default");
        boolean defaultFullScreen = DeviceProfile.getInstance().isKnownDevice() || !useAndroidDefault;
        return JsonUtil.getBoolean(getShiftJson(false), "enabled", defaultFullScreen);
    }

    /**
     * Returns -1 when no pixel shift is stored. Both views' getTopInset treat -1 as the signal to
     * derive the inset from DeviceProfile.
     */
    public static int getShiftPx() {
        return JsonUtil.getInt(getShiftJson(false), "px", -1);
    }

    public static void setVolume(float value) {
        JsonUtil.setDouble(getSoundJson(true), "volume", value);
        Options.getWrite().invalidate();
    }

    public static boolean isCentered() {
        return JsonUtil.getBoolean(getWallpaperJson(false), "centered", false);
    }
    public static void setCentered(boolean value) {
        JsonUtil.setBoolean(getWallpaperJson(true), "centered", value);
        Options.getWrite().invalidate();
    }

    public static boolean isDarkGlass() {
        return JsonUtil.getBoolean(getWallpaperJson(false), "darkGlass", false);
    }

    public static void setDarkGlass(boolean value) {
        JsonUtil.setBoolean(getWallpaperJson(true), "darkGlass", value);
        Options.getWrite().invalidate();
    }

    /**
     * The "shift" object holds both the full-screen "enabled" flag and the "px" inset.
     */
    public static JSONObject getShiftJson(boolean create) {
        return JsonUtil.getOrCreateObject(getWallpaperJson(create), "shift", create);
    }

    private static JSONObject getSoundJson(boolean create) {
        return JsonUtil.getOrCreateObject(getWallpaperJson(create), "sound", create);
    }

    /**
     * Every accessor goes through here. When create is true, the options write is invalidated here
     * as well as by the calling setter.
     */
    private static JSONObject getWallpaperJson(boolean create) {
        JSONObject json = JsonUtil.getOrCreateObject(Options.geti(create).getJson(), "wallpaper", create);
        if (create) {
            Options.getWrite().invalidate();
        }
        return json;
    }
}
