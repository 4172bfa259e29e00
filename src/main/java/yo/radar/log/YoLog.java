/*
 * Wraps DebugLog behind two static switches. enabled silences everything, and debug also gates
 * debug messages. Messages are formatted with Locale.US only after the checks pass, so disabled
 * calls skip formatting. info writes at the same debug level as debug but ignores the debug
 * switch, and warning writes at severe level.
 */
package yo.radar.log;

import java.util.Locale;

import rs.lib.DebugLog;

public class YoLog {

    public static boolean enabled;
    public static boolean debug;

    public static void debug(String tag, String msg, Object... args) {
        if (!enabled) {
            return;
        }

        if (!debug) {
            return;
        }

        msg = String.format(Locale.US, msg, args);

        DebugLog.logDebugTagged(tag, msg);
    }

    public static void info(String tag, String msg, Object... args) {
        if (!enabled) {
            return;
        }

        msg = String.format(Locale.US, msg, args);

        DebugLog.logDebugTagged(tag, msg);
    }

    public static void warning(String tag, String msg, Object... args) {
        if (!enabled) {
            return;
        }

        msg = String.format(Locale.US, msg, args);

        DebugLog.logSevereTagged(tag, msg);
    }

}
