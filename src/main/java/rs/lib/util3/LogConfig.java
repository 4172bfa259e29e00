/*
 * Holds the static switch and the text buffer that Logger.debug appends to when enabled; the
 * Companion has no members.
 */
package rs.lib.util3;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LogConfig {
    public static boolean enabled;
    public static String buffer = "";
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
