/*
 * init only sets the mirror flag; the context argument is not used.
 */
package yo.host.debug;

import android.content.Context;

import rs.lib.DebugLog;

/**
 * Debug builds' tools: the debug log is mirrored to logcat.
 */
public class DebugTools {
	public static void init(Context context) {
		DebugLog.mirrorToLogcat = true;
	}
}
