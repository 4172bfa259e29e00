/*
 * Holds two event-name constants; the private constructor keeps the class from being instantiated.
 */
package rs.lib;

/**
 * Names of the app's own Firebase Analytics events; the "name" parameter tells what was done.
 */
public final class AnalyticsEvents {
    public static final String EVENT_RATE = "rate";
    public static final String CUSTOM_EVENT = "custom_event";

    private AnalyticsEvents() {
    }
}
