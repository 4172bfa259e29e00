/*
 * Read-only: a missing "wallpaper" or "clock" object counts as disabled, and nothing is ever
 * created.
 */
package yo.wallpaper.options.settings;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

/**
 * Whether the wallpaper shows a clock: "enabled" of the "clock" object inside the "wallpaper"
 * object of the Options JSON, false when missing.
 */
public class ClockSettings {
    public static boolean isEnabled() {
        return JsonUtil.getBoolean(JsonUtil.getObject(JsonUtil.getObject(Options.geti(false).getJson(), "wallpaper"), "clock"), "enabled", false);
    }
}
