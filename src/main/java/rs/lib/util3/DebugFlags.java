/*
 * Holds process-wide boolean switches as plain static fields with no logic of their own. Every
 * field starts false by Java's default, so a run that sets nothing behaves as a release run. None
 * is volatile, so set them before starting the threads that read them.
 */
package rs.lib.util3;

/**
 * Process-wide debug switches. All are off in a release run; the host and tests turn on the ones
 * they need.
 */
public final class DebugFlags {
    /** Debug behaviour in general: extra logging, debug menus, shortened waits. */
    public static boolean enabled;
    /** Consistency checks that throw, e.g. disposing a task twice. */
    public static boolean checksEnabled;
    /** Exceptions caught in deferred work are thrown on instead of only being reported. */
    public static boolean rethrowErrors;

    /**
     * Each switch below is a separate field that starts false; setting enabled, or any one of the
     * similar names such as debug, isDebug or debugMode, changes none of the others.
     */
    public static boolean DEBUG;
    public static boolean DENY_EXTRA_STORAGE_ACCESS;
    public static boolean blinkDisabled;
    public static boolean crashOnError;
    public static boolean dailyPurge;
    public static boolean debug;
    public static boolean debugBuild;
    public static boolean debugEnabled;
    public static boolean debugImages;
    public static boolean debugMode;
    public static boolean debugTemperature;
    public static boolean debugToasts;
    public static boolean debugging;
    public static boolean devMenuEnabled;
    public static boolean development;
    public static boolean devMode;
    public static boolean deviceTestMode;
    public static boolean fastPurge;
    public static boolean fastTimers;
    public static boolean gmtDebug;
    public static boolean isDebug;
    public static boolean isDebugMode;
    public static boolean isLogging;
    public static boolean isShortVersionDelay;
    public static boolean isTestBuild;
    public static boolean keepDebugText;
    public static boolean logCategories;
    public static boolean messagingLog;
    public static boolean picassoLog;
    public static boolean pointerDebug;
    public static boolean quickScaleEnabled;
    public static boolean releaseCandidate;
    public static boolean serverMenuEnabled;
    public static boolean shortTimeouts;
    public static boolean showDebugBounds;
    public static boolean showPressed;
    public static boolean skipPreload;
    public static boolean skipTicks;
    public static boolean skipDateCheck;
    public static boolean strictAsserts;
    public static boolean strictChecks;
    public static boolean strictMode;
    public static boolean suppressAnimation;
    public static boolean suppressFlyby;
    public static boolean testMode;
    /**
     * These three are independent too: setting one leaves the other two false.
     */
    public static boolean throwOnAssert;
    public static boolean throwOnLongInterval;
    public static boolean throwOnNullResponse;
    public static boolean traceEnabled;
    public static boolean verbose;
    public static boolean verboseLogging;
}
