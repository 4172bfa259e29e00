/*
 * Static helpers with no shared state. Each assert method calls DebugLog.failWithMessage only when
 * its check fails, and the stack-trace methods build text from a Throwable or from the current
 * thread's frames.
 */
package rs.lib.util;

import android.os.Looper;

import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.DebugLog;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;

/**
 * General helpers: null-safe equality, assertions that report a failure (DebugLog.failWithMessage)
 * and let the caller go on, stack traces as text, and a few numbers.
 */
public class Utils {
    /**
     * Mean earth radius used by haversineDistance.
     */
    private static final double EARTH_RADIUS_METERS = 6371000;

    public static boolean areEqual(Object a, Object b) {
        // Two nulls are equal and a null against a non-null is not; when a is non-null, a.equals
        // decides, with b possibly null.
        if (a == null) return b == null;
        return a.equals(b);
    }

    /**
     * Checks that the caller runs on the thread of its controller, whose queue it works on.
     */
    public static void processWorkerQueue() {
        // When there is no current controller, nothing is checked.
        Controller controller = ControllerRegistry.getCurrent();
        if (controller != null) controller.checkThread();
    }

    /**
     * Reports a call on the main (worker) thread: the caller must run on a background thread.
     */
    public static void assertNotWorkerThread() {
        // Looper.myLooper() is null on threads without a looper, so those pass; only the main
        // thread's looper fails the check.
        assertFalse(Looper.myLooper() == Looper.getMainLooper(), "Called on the worker thread");
    }

    public static void assertTrue(boolean value, String message) {
        if (!value) DebugLog.failWithMessage(message);
    }

    public static void assertFalse(boolean value, String message) {
        if (value) DebugLog.failWithMessage(message);
    }

    public static void assertNotNull(Object value, String message) {
        if (value == null) DebugLog.failWithMessage(message);
    }

    public static void assertNull(Object value, String message) {
        if (value != null) DebugLog.failWithMessage(message);
    }

    public static void assertEquals(long expected, long actual) {
        // Compares as long, so int arguments widen without loss.
        if (expected != actual) DebugLog.failWithMessage("expected " + expected + ", actual " + actual);
    }

    public static String stackTraceToString(Throwable e) {
        StringWriter writer = new StringWriter();
        // printStackTrace also writes the "Caused by" sections of the cause chain.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String stackTraceElementsToString(StackTraceElement[] elements) {
        StringBuilder builder = new StringBuilder();
        for (StackTraceElement element : elements) {
            builder.append("\tat ").append(element).append("\n");
        }
        return builder.toString();
    }

    public static String currentStackTrace() {
        // Thread.getStackTrace frames usually begin with getStackTrace itself and this method, so
        // those appear at the top.
        return stackTraceElementsToString(Thread.currentThread().getStackTrace());
    }

    /**
     * The trace of e; with withCauses the traces of its causes follow.
     */
    public static String traceWithCauses(Throwable e, boolean withCauses) {
        if (withCauses) return stackTraceToString(e);
        // Without causes: e's toString, then only e's own frames in the same tab-"at" format.
        return e + "\n" + stackTraceElementsToString(e.getStackTrace());
    }

    public static int parseIntOrZero(String s) {
        if (s == null) return 0;
        try {
            // Trims first, so " 42 " gives 42; decimals, letters and values beyond int range throw
            // NumberFormatException and give 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The great-circle distance in meters between two places given in degrees.
     */
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine formula: two places 1 degree of latitude apart on one meridian give a =
        // sin²(0.008727) ≈ 7.6e-5 and about 111,195 m, which is the radius times 0.017453 radians.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The largest power of two not above n, and 1 for n below 2.
     */
    public static int floorPowerOfTwo(int n) {
        // Guards 0 and negative n, where highestOneBit would give 0 or Integer.MIN_VALUE; 100
        // gives 64, and 64 gives 64.
        if (n < 2) return 1;
        return Integer.highestOneBit(n);
    }

    public static int compareFloats(float a, float b) {
        // Float.compare orders NaN above every number and -0.0 below 0.0, unlike the < operator.
        return Float.compare(a, b);
    }
}
