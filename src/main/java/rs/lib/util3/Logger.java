/*
 * Writes debug and error lines to the Android log under one tag; only debug text is also copied to
 * LogConfig.buffer, and only while LogConfig.enabled is true.
 */
package rs.lib.util3;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class Logger {
    public static final void debug(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Log.d("YoPrint", text);
        if(LogConfig.enabled) {
            // in-memory copy of the log, reset once it grows past a million chars
            if(LogConfig.buffer.length() > 1000000) {
                LogConfig.buffer = "";
            }

            // Each entry is stored as a leading space, the text and a newline.
            LogConfig.buffer = LogConfig.buffer + (new StringBuffer()).append(" ").append(text).append("\n");
        }

    }

    public static final void error(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Log.e("YoPrint", " [SEVERE] " + text);
    }
}
