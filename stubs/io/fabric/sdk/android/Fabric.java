/*
 * Calling with marks it started; the kits are ignored.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (io.fabric.sdk.android, the discontinued kit loader that started
 * Crashlytics): records that it was started. Only the members the app calls.
 */
public class Fabric {
    private static volatile boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void with(Context context, Object... kits) {
        initialized = true;
    }
}
