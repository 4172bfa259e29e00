/*
 * Keeps one listener list per event type, guarded by the object's lock. Dispatch copies the
 * matching list under the lock and calls the listeners outside it. The second overload posts that
 * same dispatch to a controller's thread.
 */
package rs.lib.signal;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;

import rs.lib.core.deferred.Controller;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Dispatches events to the listeners registered for their type. A listener added or removed while
 * an event is being dispatched takes effect from the next event on.
 */
public class EventDispatcher {
    private final HashMap<String, ArrayList<EventListener>> listeners = new HashMap<>();

    /**
     * Lists are created lazily per type and are never removed from the map, even when emptied.
     */
    public synchronized void addEventListener(String type, EventListener listener) {
        ArrayList<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        // A listener already registered for the type is ignored, so it is called once per event.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void removeEventListener(String type, EventListener listener) {
        ArrayList<EventListener> list = listeners.get(type);
        if (list != null) {
            // Removes by equals; an unknown type or listener is a no-op.
            list.remove(listener);
        }
    }

    public void dispatchEvent(Event e) {
        ArrayList<EventListener> list;
        synchronized (this) {
            list = listeners.get(e.getType());
            if (list == null) {
                return;
            }
            // Iterating a copy outside the lock means the lock is not held during listener calls,
            // and a listener that changes the list cannot break the loop.
            list = new ArrayList<>(list);
        }
        for (EventListener listener : list) {
            listener.onEvent(e);
        }
    }

    /**
     * Dispatches the event on the controller's thread, e.g. from a worker thread to the thread
     * that owns the listeners.
     */
    public void dispatchEvent(Event e, Controller controller) {
        controller.post(() -> {
            dispatchEvent(e);
            // The posted block is a Kotlin function returning Unit, so it must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }
}
