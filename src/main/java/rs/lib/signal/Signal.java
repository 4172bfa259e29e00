/*
 * Keeps an ordered list of listeners and calls each of them with an event in dispatch. While a
 * dispatch runs, the dispatching flag makes removals and clear only mark listeners in
 * removedListeners; dispatch skips marked listeners and deletes them from the list once every
 * listener has run. Listeners added with addOnce are also kept in onceListeners, and after their
 * first call they are marked for removal in the same way. Dispatch, add, remove and clear first
 * run checkThread.
 */
package rs.lib.signal;

import rs.lib.DebugLog;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.deferred.Controller;
import rs.lib.core.deferred.ControllerRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class Signal<T> {

    private boolean debugging;
	
	private ArrayList<EventListener<T>> listeners = new ArrayList<>();
    /**
     * Members are also in listeners; being in this set means the listener is dropped after its
     * next call.
     */
    private Set<EventListener<T>> onceListeners;
    /**
     * Listeners pending removal; dispatch skips them, deletes them from listeners when it ends,
     * then clears this set.
     */
    private Set<EventListener<T>> removedListeners;
    private boolean dispatching;

    public final void dispatch(T event) {
        checkThread();

        synchronized (this) {
            if (listeners == null) {
                return;
            }

            dispatching = true;
        }

        // The count is read once, so listeners added during this dispatch are appended past it and
        // first run on the next dispatch.
        int count = listeners.size();
        for (int i = 0; i < count; i++) {
            EventListener<T> listener = listeners.get(i);
            if (removedListeners != null && removedListeners.contains(listener)) {
                continue;
            }

            listener.onEvent(event);
			if (onceListeners == null) continue;
            
			// remove returns true only on the first call of a once listener, which is then marked
			// for removal at the end of this dispatch.
			if (onceListeners.remove(listener)) {
                if (removedListeners == null) {
                    removedListeners = new HashSet<>();
                }

                removedListeners.add(listener);
            }
        }

        // Runs after every listener, so an Event learns its dispatch has finished.
        if (event instanceof Event) {
            ((Event)event).dispatchComplete();
        }

        checkThread();

        synchronized (this) {
            dispatching = false;
            if (removedListeners != null && removedListeners.size() != 0) {
                for (EventListener<T> listener: removedListeners) {
                    listeners.remove(listener);
                }

                removedListeners.clear();
            }
        }
    }

    public final void add(EventListener<T> listener) {
        addInternal(listener, false);
    }

    public final void addOnce(EventListener<T> l) {
        if (l == null) {
            return;
        }

        addInternal(l, true);
    }

    private final void addInternal(EventListener<T> listener, boolean once) {
        checkThread();

        synchronized (this) {
            if (once) {
                if (onceListeners == null) {
                    onceListeners = new HashSet<>();
                }

                onceListeners.add(listener);
            }

            // Re-adding a listener that is pending removal only cancels the removal, so it keeps
            // its original position in the list.
            if (listeners != null && listeners.contains(listener)) {
                if (removedListeners != null && removedListeners.contains(listener)) {
                    removedListeners.remove(listener);
                    return;
                }

                // Any other duplicate is rejected after logging, so add does not insert the same
                // listener twice.
                DebugLog.logSevere("Signal.add(), listener is already added");
                DebugLog.failNoMessage();
                return;
            }

            if (listeners == null) {
                listeners = new ArrayList<>();
            }

            listeners.add(listener);
        }
    }

    public final void remove(EventListener<T> listener) {
		checkThread();

        synchronized (this) {
            if (onceListeners != null) {
                onceListeners.remove(listener);
            }
            // Outside a dispatch the listener leaves the list at once; removing one that is absent
            // changes nothing.
            if (!dispatching) {
                listeners.remove(listener);
                return;
            }

            // during dispatch, removal is deferred until the dispatch ends
            if (removedListeners == null) {
                removedListeners = new HashSet<>();
            }

            removedListeners.add(listener);
        }
    }

    public final void clear() {
        checkThread();

        synchronized (this) {
            if (listeners != null) {
                if (dispatching) {
                    if (removedListeners == null) {
                        removedListeners = new HashSet<>();
                    }
                    // Every current listener is marked, so the rest of this dispatch calls none of
                    // them.
                    removedListeners.addAll(listeners);
                } else {
                    listeners.clear();
                }
            }

            if (onceListeners != null) {
                onceListeners.clear();
            }
        }
    }

    public final boolean contains(EventListener<T> listener) {
        return listeners.contains(listener);
    }

    public final boolean hasListeners() {
        return listeners.size() != 0;
    }

    /**
     * Only in debugging mode, checks the current controller's thread before touching listeners.
     */
    private final void checkThread() {
        if (debugging) {
            Controller controller = ControllerRegistry.getCurrent();
            if (controller != null) {
                controller.checkThread();
            }
        }
    }
	
	public final void dispatchEmpty() {
		Signal.dispatchDefault(this, null, 1, null);
	}
	
	// bit 1 of mask selects the default (null) value
	public static void dispatchDefault(Signal signal, Object value, int mask, Object marker) {
        // dispatchEmpty passes mask 1, so it always dispatches null; with bit 1 clear, the given
        // value is dispatched.
        signal.dispatch((mask & 1) != 0 ? null : value);
    }
}
