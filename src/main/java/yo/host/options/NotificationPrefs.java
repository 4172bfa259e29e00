/*
 * Reads and writes the notification settings kept in a "notification" child object of the shared
 * options JSON, with each flag falling back to a default when its key is absent. Readers fetch the
 * read-side options, and setters fetch the write-side options and call invalidate on the writable
 * Options after changing a value. Temperature, rain and temperature-leap flags sit one level
 * deeper, each in its own child object under an "enabled" key. The theme and forecast readers also
 * consult device and unlock state, so their results can differ from what was stored.
 */
package yo.host.options;

import android.os.Build;

import org.json.JSONObject;

import rs.lib.DeviceConfig;
import rs.lib.util3.DebugFlags;
import rs.lib.json.JsonUtil;
import yo.host.YoHost;
import yo.host.settings.UnlockManager;
import yo.lib.model.repository.Options;

/**
 * Notification preferences
 */
public class NotificationPrefs {
    public static boolean isEnabled() {
        return JsonUtil.getBoolean(getNotificationOptions(false), "enable", true);
    }

    public static void setEnabled(boolean flag) {
        JsonUtil.setBoolean(getNotificationOptions(true), "enable", flag);
        Options.getWrite().invalidate();
    }

    public static boolean isTemperatureEnabled() {
        // A missing "temperature" child or "enabled" key reads as true, so the alert is on until
        // it is explicitly turned off.
        return JsonUtil.getBoolean(JsonUtil.getJson(getNotificationOptions(false), "temperature"), "enabled", true);
    }

    public static void setTemperatureEnabled(boolean b) {
        // The third argument true mirrors the write flag passed to getNotificationOptions,
        // requesting the child object for writing.
        JsonUtil.setBoolean(JsonUtil.getJson(getNotificationOptions(true), "temperature", true), "enabled", b);
        Options.getWrite().invalidate();
    }

    public static boolean isRainEnabled() {
        return JsonUtil.getBoolean(JsonUtil.getJson(getNotificationOptions(false), "rain"), "enabled", true);
    }

    public static boolean isTemperatureLeapEnabled() {
        return JsonUtil.getBoolean(JsonUtil.getJson(getNotificationOptions(false), "temperature_leap"), "enabled", true);
    }

    public static void setTemperatureLeapEnabled(boolean b) {
        JsonUtil.setBoolean(JsonUtil.getJson(getNotificationOptions(true), "temperature_leap", true), "enabled", b);
        Options.getWrite().invalidate();
    }

    public static void setRainEnabled(boolean b) {
        JsonUtil.setBoolean(JsonUtil.getJson(getNotificationOptions(true), "rain", true), "enabled", b);
        Options.getWrite().invalidate();
    }

    public static boolean isLockScreenEnabled() {
        return JsonUtil.getBoolean(getNotificationOptions(false), "enableOnLockScreen", true);
    }

    public static void setLockScreenEnabled(boolean b) {
        JsonUtil.setBoolean(getNotificationOptions(true), "enableOnLockScreen", b);
        Options.getWrite().invalidate();
    }

    public static boolean isForecastEnabled() {
        UnlockManager unlockManager = YoHost.getInstance().getModel().getUnlockManager();
        // && binds tighter than ||, so the default is true in debug builds, or when the unlock
        // manager reports locked while a trial is active; a stored value always wins over this
        // default.
        boolean hasDialyForecast = unlockManager.isLocked() && unlockManager.isTrialActive() || DebugFlags.debug;
        return JsonUtil.getBoolean(getNotificationOptions(false), "enableForecast", hasDialyForecast);
    }

    public static void setForecastEnabled(boolean b) {
        JsonUtil.setBoolean(getNotificationOptions(true), "enableForecast", b);
        Options.getWrite().invalidate();
    }

    public static String getTheme() {
        JSONObject o = getNotificationOptions(false);
        // Manufacturer matching lowercases both sides, while the model exclusions are
        // case-sensitive, so any model containing a capital "Y" or "Nexus" fails this first check.
        boolean huaweiFlag = Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1
            && Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;
        // The DeviceConfig flag counts only below API level P (28), and the other terms are plain
        // manufacturer substring checks.
        boolean darkNotificationFix = DeviceConfig.xiaomiDevice && Build.VERSION.SDK_INT < Build.VERSION_CODES.P || huaweiFlag
            || Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1
            || Build.MANUFACTURER.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1
            || Build.MANUFACTURER.toLowerCase().indexOf("asus".toLowerCase()) != -1
            || Build.MANUFACTURER.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1
            || Build.MANUFACTURER.toLowerCase().indexOf("nubia".toLowerCase()) != -1;

        String result = JsonUtil.getString(o, "theme", "default");
        // Only the "default" theme is replaced, case-insensitively. A missing key becomes
        // "default" and then "day" on a listed device, while an explicitly stored theme other than
        // "default" is returned unchanged.
        if (darkNotificationFix && "default".equalsIgnoreCase(result)) result = "day";
        return result;
    }

    public static void setTheme(String theme) {
        JsonUtil.setString(getNotificationOptions(true), "theme", theme);
        Options.getWrite().invalidate();
    }

    public static boolean isLandscapeNotificationsEnabled() {
        return JsonUtil.getBoolean(getNotificationOptions(false), "enableLandscapeNotifications", true);
    }

    public static void setLandscapeNotificationsEnabled(boolean value) {
        JsonUtil.setBoolean(getNotificationOptions(true), "enableLandscapeNotifications", value);
        Options.getWrite().invalidate();
    }

    /**
     * Every accessor goes through this method. With write true, it also invalidates the writable
     * options before the caller sets its value, and the caller then invalidates again after the
     * change.
     */
    private static JSONObject getNotificationOptions(boolean write) {
        JSONObject result = JsonUtil.getJson(Options.geti(write).getJson(), "notification", write);
        if (write) Options.getWrite().invalidate();
        return result;
    }
}
