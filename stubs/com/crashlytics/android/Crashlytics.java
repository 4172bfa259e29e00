/*
 * Custom keys only surface inside the warning logged with each handled exception.
 */
package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics (Fabric's crash reporter, com.crashlytics.sdk.android:crashlytics, no
 * longer served): keeps the custom keys in memory and writes log lines and handled exceptions to
 * logcat instead of sending them. Only the members the app calls.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new HashMap<>();

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "handled exception, keys=" + keys, throwable);
    }

    /**
     * Nothing is queued here: log lines go to logcat at once.
     */
    public static void flush() {
    }

    public static void setString(String key, String value) {
        setKey(key, value);
    }

    public static void setBool(String key, boolean value) {
        setKey(key, value);
    }

    public static void setInt(String key, int value) {
        setKey(key, value);
    }

    public static void setLong(String key, long value) {
        setKey(key, value);
    }

    public static void setFloat(String key, float value) {
        setKey(key, value);
    }

    public static void setDouble(String key, double value) {
        setKey(key, value);
    }

    private static synchronized void setKey(String key, Object value) {
        keys.put(key, value);
    }
}
