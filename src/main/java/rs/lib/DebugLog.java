/*
 * Central debug switchboard and logging hub, kept entirely in static state. Routine messages go
 * through logDebug and logDebugTagged to logcat, optionally to Crashlytics, and to
 * LogConfig.buffer when LogConfig.enabled is set. Severe messages go through logSevere to logcat
 * as errors, optionally to Crashlytics and logBuffer, and then either throw or are announced as a
 * "severe" Event on a lazily created Signal. Most other error, assert and format helpers end up
 * calling one of these two paths. The public flags and overrides are read elsewhere, for example
 * by DeviceConfig.init for the display overrides.
 */
package rs.lib;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.os.Bundle;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import rs.lib.time.DateUtil;
import rs.lib.util.Utils;
import rs.lib.util3.DebugFlags;
import rs.lib.util3.LogConfig;
import rs.lib.event.Event;

/** Utilities to help debugging.
 */
public class DebugLog {
    public static boolean verboseMode;
    public static boolean lite;
    /**
     * Version code the app was first installed with, set by the host at start.
     */
    public static int installVersionCode;
    /**
     * Created on first use by getEventDispatcher; listeners receive one "severe" Event per
     * logSevere call that does not throw.
     */
    private static rs.lib.signal.Signal eventDispatcher;
    public static boolean isInitialised;
    /** Throw exception each time a flaw is detected */
    public static boolean throwOnSevere;
    /** Throw exception each time a flaw is detected */
    public static boolean throwOnFail;

    /**
     * For testing to override display params.
     * Usually should be -1.
     */
    public static int overrideWidth = -1;
    /**
     * Like overrideWidth, replaces the measured value in DeviceConfig.init when not -1; any
     * override also stops the display size range from being read.
     */
    public static int overrideHeight = -1;
    public static int overrideDpi = -1;

    public static boolean traceEnabled;

    public static boolean debugLogEnabled;

    /** Debug switches of the app, all off in a normal run. */
    public static boolean autoUpdateDisabled;
    public static boolean weatherUpdatesDisabled;
    public static boolean debugDisabled;
    public static boolean isTest;
    public static boolean isDemo;
    public static boolean isKiosk;
    public static boolean isWallpaperMode;
    public static boolean isFullscreenMode;
    public static boolean openPanelOnStart;
    public static boolean checkStoragePermission;
    public static boolean showDebugBar;
    public static boolean socialHidden;
    public static boolean socialDisabled;
    public static boolean tallHud;
    public static boolean squareStage;
    public static boolean storeShotsEnabled;
    public static boolean storeShotsMode;
    public static boolean videoCaptureMode;
    public static boolean deferredPause;
    public static boolean preserveEglContext;
    public static boolean rendererDebug;
    public static boolean legacyStorage;
    public static boolean isScopedStorage;
    public static boolean useSharedStorage;
    public static boolean useDocumentProvider;
    public static boolean skipPermissionCheck;
    public static boolean unrestricted;
    /** Hours one time swipe skips in virtual reality; NaN: the swipe's own distance. */
    public static float timeSkipHours = Float.NaN;
    /** Landscape imports still running. */
    public static int pendingCount;

    public static boolean printToConsole;
    public static boolean useTabletRules;
    public static float defaultScale = 1;
    public static float defaultDensity = 2.5f;

    /** Threads started for downloads and disk reads/writes: still running, and in total. */
    public static int runningThreadCount;
    public static int totalThreadCount;

    /** Debug speed of the frame clock: 2 ticks twice as often. */
    public static float timeSpeed = 1;
    /** Debug stretch of timed sequences: 2 makes them last twice as long. */
    public static float timeScale = 1;

    public static long lastTimestamp;
    public static long lastTimestampAlt;

    /**
	 * If true, messages are also sent to Crashlytics.
	 */
	public static boolean crashlyticsEnabled = true;
	
	public static boolean mirrorToLogcat;

    public static boolean suppressAnalytics;
    public static boolean bufferEnabled = false;
	/**
	 * Appended to only by logSevere while bufferEnabled is set, read by recentLogTail, and
	 * replaced with an empty buffer by logDebug once it passes a million characters.
	 */
	public static StringBuffer logBuffer = new StringBuffer();
    public static String adsPackage = "rs.ads";
    public static boolean adsLogging = false;
	public static boolean debugVerbose = false;

    public static boolean networkLogging = false;
    public static boolean fileLogging = false;

    public static boolean tracingOn = false;

    public static boolean assertsOn = false;

	public static boolean dumpOnCrash = false;

    public static boolean stackTraceOn = false;

    public static boolean memoryLogging = false;

    public static boolean timingLogging = false;

	public static boolean logPrefixes = true;
    public static boolean logLineNumbers = true;

    public static int logLevel = -1;

    /**
     * Messages over 4000 characters are split: each leading 4000-character chunk goes only to
     * logcat, and the rest recurses, so only the final chunk reaches Crashlytics and the buffer.
     * For example, 9000 characters print as 4000, 4000 and 1000, and only the last 1000 are
     * buffered.
     */
    public static void logDebug(String message) {
        if (message.length() > 4000) {
            android.util.Log.d("YoPrint", message.substring(0, 4000));
            logDebug(message.substring(4000));
            return;
        }
        android.util.Log.d("YoPrint",message);
        // ensureCrashlytics returns false before SystemContext exists, so early messages skip
        // Crashlytics instead of touching an uninitialised context.
        if (crashlyticsEnabled) {
            if (ensureCrashlytics()) com.crashlytics.android.Crashlytics.log(message);
        }

        if (LogConfig.enabled) {
            long ts = DateUtil.currentLocalTime();
            if (logBuffer.length() > 1000000) {
                logBuffer = new StringBuffer();
            }
            // The milliseconds are not zero-padded, so 5 ms after a second is written as ".5", not
            // ".005".
            StringBuffer o = new StringBuffer()
                    .append(DateUtil.formatClock(ts)).append(".")
                    .append(ts % 1000)
                    .append(" ").append(message).append("\n");
            // LogConfig.buffer is rebuilt by string concatenation on each message, with no size
            // limit in this method.
            LogConfig.buffer = LogConfig.buffer + o;

        }
    }

    /**
     * Starts the Fabric Crashlytics kit the first time it is needed, and returns whether the
     * application context exists to do so.
     */
    public static boolean ensureCrashlytics() {
        if (!SystemContext.isInitialized()) return false;
        if (!io.fabric.sdk.android.Fabric.isInitialized()) {
            io.fabric.sdk.android.Fabric.with(SystemContext.getInstance().getContext(), new com.crashlytics.android.Crashlytics());
        }
        return true;
    }

    /**
     * Same chunking as logDebug, but the leading chunks are written under the "YoPrint" tag and
     * only the final chunk under the caller's tag. Crashlytics receives it as "tag::message".
     */
    public static void logDebugTagged(String tag, String message) {
        if (message.length() > 4000) {
            android.util.Log.d("YoPrint", message.substring(0, 4000));
            logDebugTagged(tag, message.substring(4000));
            return;
        }
        android.util.Log.d(tag, message);
        if (crashlyticsEnabled) {
            DebugLog.ensureCrashlytics();
            com.crashlytics.android.Crashlytics.log(String.format("%s::%s", tag, message));
        }

        if (LogConfig.enabled) {
            long ts = DateUtil.currentLocalTime();
            StringBuffer o = new StringBuffer(32+message.length())
                    .append(DateUtil.formatClock(ts)).append(".")
                    .append(ts % 1000)
                    .append(" ").append(tag).append(": ")
                    .append(message).append("\n");
            LogConfig.buffer = LogConfig.buffer + o;
        }
    }

    /**
     * Leading 4000-character chunks go to logcat at debug level only, so just the final chunk is
     * logged as severe, as "tag::message".
     */
    public static void logSevereTagged(String tag, String message) {
        if (message.length() > 4000) {
            android.util.Log.d("YoPrint", message.substring(0, 4000));
            DebugLog.logSevereTagged(tag, message.substring(4000));
            return;
        }
        logSevere(String.format("%s::%s", tag, message));
    }

    /**
     * Steps run in order: logcat error, Crashlytics, logBuffer, then either a throw or the event.
     * With throwOnSevere set the message is still logged, but no "severe" Event is dispatched.
     */
    public static void logSevere(String message) {
        android.util.Log.e("YoPrint"," [SEVERE] " + message);
        if (crashlyticsEnabled) {
            com.crashlytics.android.Crashlytics.log("[SEVERE] " + message);
        }

        if (bufferEnabled) logBuffer.append(message).append("\n");

        if (throwOnSevere) throw new RuntimeException(message);
        Event e = new Event("severe");
        e.setTarget(message);
        // The message text itself is the event target, so listeners read the message from there.
        getEventDispatcher().dispatch(e);
    }

    /**
     * Logs the full stack trace text as one severe message. Long traces are not chunked here.
     */
    public static void logException(Exception exception) {
        logSevere(Utils.stackTraceToString(exception));
    }

    public static void logExceptionWithMessage(String message, Exception exception) {
        logSevere(message + "\n" + Utils.stackTraceToString(exception));
    }

    public static void failNoMessage() {
        failWithMessage(null);
    }

    /**
     * With throwOnFail set, it throws before anything is logged. Otherwise a null message logs
     * only the stack trace, and any other message gives two severe entries: the message, then the
     * trace.
     */
    public static void failWithMessage(String message) {
        if (throwOnFail) {
            throw new RuntimeException(message);
        }

        if (message != null) logSevere(message);
        // A fresh Exception records the caller's current stack, so the trace shows where the
        // failure was reported.
        logSevere(Utils.stackTraceToString(new Exception()));
    }

    public static void reportAssertNoDetail(String description) {
        reportAssert(description, null);
    }


    /**
     * Sends a non-fatal IllegalStateException carrying the description. The extra text, when
     * given, is stored first under the "text" key so it is attached to that report.
     */
    public static void reportAssert(String description, String extra) {
        if (crashlyticsEnabled) {
            DebugLog.ensureCrashlytics();
            if (extra != null) com.crashlytics.android.Crashlytics.setString("text", extra);
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException(description));
        }
    }

    /**
     * Both the Crashlytics report and the severe log happen only when crashlyticsEnabled is set,
     * so with it off the exception is dropped silently.
     */
    public static void logCrash(Exception e) {
        if (crashlyticsEnabled) {
            ensureCrashlytics();
            com.crashlytics.android.Crashlytics.logException(e);
            logSevere(e.toString());
        }
    }

    public static rs.lib.signal.Signal getEventDispatcher() {
        if (eventDispatcher == null) eventDispatcher = new rs.lib.signal.Signal<Event>();
        return eventDispatcher;
    }

    /**
     * Writes one "key: value" line per entry, in the map's iteration order. An empty map gives an
     * empty string.
     */
    public static String mapToString(Map<String,String> map) {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String,String>> es = map.entrySet();
        for (Map.Entry<String,String> e:es) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append("\n");
        }
        return sb.toString();
    }

    public static void analyticsAssertNoLabel(String action) {
        analyticsAssert2(action, null);
    }

    /**
     * Logs severe first, so with throwOnSevere set it throws before the analytics event is sent.
     * It also needs SystemContext initialised, because getInstance throws otherwise.
     */
    public static void analyticsAssert2(String action, String label) {
        logSevere("analyticsAssert(), action=" + action + ", label...\n" + label);
        Bundle v = new Bundle();
        v.putString("action", action);
        v.putString("label", label);
        SystemContext.getInstance().firebaseAnalytics.logEvent("mpassert", v);
    }

    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            logSevere(op + ", glError " + glErrorToString(error));
        }
    }

    /**
     * Returns the numeric code, followed by GLU's description in quotes when GLU returns a
     * non-empty one.
     */
    public static String glErrorToString(int error) {
        String result = error + "";
        String s = GLU.gluErrorString(error);
        if (s != null && !"".equals(s)) result += " \"" + s + "\"";
        return result;
    }
	
    /**
     * Locale.US keeps decimal points and digits the same on every device.
     */
    public static void logDebugFormatted(String tag, String format, Object...args) {
		DebugLog.logDebugTagged(tag, String.format(Locale.US, format, args));
	}

    public static void logSevereFormatted(String tag, String format, Object...args) {
		DebugLog.logSevereTagged(tag, String.format(Locale.US, format, args));
	}

    /**
     * Unlike logDebugFormatted, this formats with the default locale, and it does nothing unless
     * DebugFlags.enabled is set.
     */
    public static void logDebugIfFlagged(String tag, String format, Object...args) {
		if (!DebugFlags.enabled) return;
		DebugLog.logDebugTagged(tag, String.format(format, args));
    }

    public static void logCrashlytics(String message) {
        if (crashlyticsEnabled) {
            ensureCrashlytics();
            com.crashlytics.android.Crashlytics.log(message);
        }
    }

    /**
     * Values are whole megabytes from integer division. "Free" is the maximum heap minus the heap
     * currently reserved, which differs from the freeMemory line.
     */
    public static String memoryReport() {
        return "Memory...\n\tAvailable: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "MB" +
                "\n\tConsumed: " + Runtime.getRuntime().totalMemory()/(1024 * 1024) + "MB" +
                "\n\tFree: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())/(1024 * 1024) + "MB" +
                "\n\tRuntime.getRuntime().freeMemory(): " + Runtime.getRuntime().freeMemory() / (1024*1024) + "MB";
    }

    public static String recentLog() {
		return recentLogTail(10000);
	}
	
	/**
	 * Returns the last length characters of logBuffer with a "[cut]" prefix when trimming, so a
	 * trimmed result is length + 5 characters long. Shorter logs are returned whole.
	 */
	public static String recentLogTail(int length) {
		String r = logBuffer.toString();
		if (r.length() > length)  {
			// For a 15000-character log and length 10000, begin is 5000, and the substring covers
			// characters 5000 to 15000.
			int begin = Math.max(0, r.length()-length);
			r = "[cut]" + r.substring(begin, begin + length);
		}
		return r;
	}
}
