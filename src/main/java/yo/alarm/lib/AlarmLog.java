/*
 * Writes a tagged debug line only while the static enabled flag is on; the flag starts false.
 */
package yo.alarm.lib;

import rs.lib.DebugLog;

public class AlarmLog {
	public static boolean enabled;

	public static void log(String tag, String message) {
		if (enabled) DebugLog.logDebugTagged(tag, message);
	}
}
