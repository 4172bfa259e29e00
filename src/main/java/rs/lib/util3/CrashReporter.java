/*
 * Forwards exceptions and custom key values to Crashlytics through the static Companion instance.
 * Each key setter first writes key=value to the debug log, so the value also reaches the Android
 * log and, when enabled, the in-memory buffer.
 */
package rs.lib.util3;

import com.crashlytics.android.Crashlytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CrashReporter {
    public static final Reporter Companion = new Reporter(null);

    public static final class Reporter {
        private Reporter() {
        }

        public Reporter(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Only the exception is recorded; no key or log line is written.
         */
        public final void logException(Exception e) {
            Intrinsics.checkParameterIsNotNull(e, "e");
            Crashlytics.logException((Throwable)e);
        }

        public final void setStringKey(String key, String value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.debug(key + "=" + value);
            Crashlytics.setString(key, value);
        }

        public final void setBooleanKey(String key, boolean value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.debug(key + "=" + value);
            Crashlytics.setBool(key, value);
        }

        public final void setLongKey(String key, long value) {
            Intrinsics.checkParameterIsNotNull(key, "key");
            Logger.debug(key + "=" + value);
            Crashlytics.setLong(key, value);
        }
    }
}
