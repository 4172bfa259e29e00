/*
 * Formats a message with US-locale rules, prefixes it with the caller's tag in brackets, and sends
 * it to DebugLog under one shared tag, unless the static switch is off.
 */
package yo.skyeraser.log;

import java.util.Locale;

import rs.lib.DebugLog;

public class SkyEraserLog {

    public static boolean enabled = true;

    public static void debug(String tag, String format, Object... args){
        if (!enabled)
            return;

        DebugLog.logDebugTagged("SkyEraser", String.format("[%s]: %s", tag, String.format(Locale.US,  format, args)));
    }

    public static void info(String tag, String format, Object... args){
        if (!enabled)
            return;

        DebugLog.logDebugTagged("SkyEraser", String.format("[%s]: %s", tag, String.format(Locale.US,  format, args)));
    }

    public static void warn(String tag, String format, Object... args){
        if (!enabled)
            return;

        // Only warnings go to the severe channel; debug and info both log at debug level.
        DebugLog.logSevereTagged("SkyEraser", String.format("[%s]: %s", tag, String.format(Locale.US,  format, args)));
    }
}
