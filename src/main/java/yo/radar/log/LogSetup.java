/*
 * Copies DebugFlags.enabled into YoLog.enabled once per init() call, so later changes to the flag
 * are not followed.
 */
package yo.radar.log;

import android.content.Context;

import rs.lib.util3.DebugFlags;

/**
 * Switches the radar log on for debug runs.
 */
public class LogSetup {
    public static void init(Context context) {
        YoLog.enabled = DebugFlags.enabled;
    }
}
