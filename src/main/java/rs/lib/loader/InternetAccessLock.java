/*
 * Holds one process-wide lock flag in a static volatile field and notifies listeners of each real
 * change with a change-type Event. setLocked is static but notifies the listeners of the singleton
 * instance, so listeners register on instance.
 */
package rs.lib.loader;

import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * The app-wide switch that keeps the loaders off the internet. Every loader checks isLocked before
 * a request and fails with "internetAccessLocked" while it is on; listeners hear each change.
 */
public final class InternetAccessLock {
    public static final InternetAccessLock instance = new InternetAccessLock();
    private static volatile boolean locked;
    private final CopyOnWriteArrayList<EventListener<Event>> listeners = new CopyOnWriteArrayList<>();

    private InternetAccessLock() {
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        // Setting the current value again returns early, so listeners hear only actual changes.
        if (locked == value) return;
        locked = value;
        Event e = new Event(Event.Companion.getChange());
        // The copy-on-write list iterates a snapshot, so a listener may add or remove listeners
        // during notification without disturbing this loop.
        for (EventListener<Event> listener : instance.listeners) {
            listener.onEvent(e);
        }
    }

    public void addListener(EventListener<Event> listener) {
        // addIfAbsent keeps a listener from being registered, and then notified, twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(EventListener<Event> listener) {
        listeners.remove(listener);
    }
}
