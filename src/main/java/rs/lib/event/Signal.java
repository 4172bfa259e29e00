/*
 * Keeps an ordered list of listeners and calls them in that order on each dispatch, calling
 * checkThread on the current controller before each public operation except hasListener. Removals
 * asked for during a dispatch are parked in pendingRemoves, skipped for the rest of that pass and
 * applied after it. Listeners in pendingAdds get one event and are then queued for removal in the
 * same way. If the payload is an Event, its dispatchComplete runs after all listeners.
 */
package rs.lib.event;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rs.lib.util3.Logger;
import rs.lib.util3.Platform;

public final class Signal<T> {
    private ArrayList<EventListener<T>> listeners;
    private boolean dispatching;
    private Set<EventListener<T>> pendingRemoves;
    // one-shot listeners; each one is dropped after its first event
    private Set<EventListener<T>> pendingAdds;
    /**
     * Captured when the signal is built; assertThread goes through the current controller rather
     * than these fields.
     */
    private final Number threadId = Platform.getThreadId();
    private final String threadName = Platform.getThreadName();

    public Signal() {
        this.listeners = new ArrayList();
    }

    // default-argument bridge: bit 1 of the mask dispatches null
    public static void dispatch(Signal signal, Object e, int mask, Object marker) {
        if((mask & 1) != 0) {
            e = null;
        }

        signal.dispatch(e);
    }

    public final void dispatch(T e) {
        this.assertThread();
        ArrayList<EventListener<T>> list = this.listeners;
        if(list == null) {
            return;
        }

        this.dispatching = true;
        if(this.listeners == null) {
            Intrinsics.throwNpe();
        }

        // The size is read once, so listeners appended by a callback are not reached in this pass.
        // Removals made through remove or removeSafely don't shrink the list until after the loop,
        // so index i stays valid.
        int n = this.listeners.size();

        for(int i = 0; i < n; ++i) {
            list = this.listeners;
            if(list == null) {
                Intrinsics.throwNpe();
            }

            Object item = list.get(i);
            Intrinsics.checkExpressionValueIsNotNull(item, "myListeners!![i]");
            EventListener listener = (EventListener)item;
            // A listener whose removal was asked for earlier in this pass, even by another
            // listener, is skipped.
            if(this.pendingRemoves != null && this.pendingRemoves.contains(listener)) {
                continue;
            }

            listener.onEvent(e);
            // This check comes after onEvent, so a listener marked as one-shot still gets
            // this event once and is then removed below.
            if(this.pendingAdds != null && this.pendingAdds.remove(listener)) {
                if(this.pendingRemoves == null) {
                    this.pendingRemoves = (Set)(new HashSet());
                }

                this.pendingRemoves.add(listener);
            }
        }

        // Runs after every listener, before pending removals are applied.
        if(e instanceof Event) {
            ((Event)e).dispatchComplete();
        }

        // Pending removals are applied only after dispatching is cleared, and the set is then
        // emptied so they don't carry into the next pass.
        this.dispatching = false;
        if(this.pendingRemoves != null) {
            if(this.pendingRemoves == null) {
                Intrinsics.throwNpe();
            }

            if(this.pendingRemoves.size() != 0) {
                if(this.pendingRemoves == null) {
                    Intrinsics.throwNpe();
                }

                Iterator iterator = this.pendingRemoves.iterator();

                while(iterator.hasNext()) {
                    EventListener l = (EventListener)iterator.next();
                    list = this.listeners;
                    if(list == null) {
                        Intrinsics.throwNpe();
                    }

                    list.remove(l);
                }

                if(this.pendingRemoves == null) {
                    Intrinsics.throwNpe();
                }

                this.pendingRemoves.clear();
            }
        }
    }

    public final void add(EventListener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.assertThread();
        this.insertListener(listener, false);
    }

    public final void remove(EventListener<T> listener) {
        this.assertThread();
        if(listener != null) {
            this.removeSafely(listener);
        }
    }

    /**
     * With safely set, the listener is first marked one-shot in pendingAdds and then appended. If
     * it is already in the list but waiting for removal from the current pass, the removal is
     * cancelled instead of adding a second copy; any other repeated add only logs an error.
     */
    private final void insertListener(EventListener<T> listener, boolean safely) {
        ArrayList<EventListener<T>> list;
        if(safely) {
            if(this.pendingAdds == null) {
                this.pendingAdds = (Set)(new HashSet());
            }

            if(this.pendingAdds == null) {
                Intrinsics.throwNpe();
            }

            this.pendingAdds.add(listener);
        }

        list = this.listeners;
        if(list != null) {
            if(this.listeners == null) {
                Intrinsics.throwNpe();
            }

            if(this.listeners.contains(listener)) {
                if(this.pendingRemoves != null) {
                    if(this.pendingRemoves == null) {
                        Intrinsics.throwNpe();
                    }

                    if(this.pendingRemoves.contains(listener)) {
                        if(this.pendingRemoves == null) {
                            Intrinsics.throwNpe();
                        }

                        this.pendingRemoves.remove(listener);
                        return;
                    }
                }

                Logger.error("Signal.add(), listener is already added");
                return;
            }
        }

        if(this.listeners == null) {
            this.listeners = new ArrayList();
        }

        list = this.listeners;
        if(list == null) {
            Intrinsics.throwNpe();
        }

        list.add(listener);
    }

    /**
     * During a dispatch the removal is deferred to keep the running loop's indices valid;
     * otherwise the listener leaves the list at once. Removing a listener that isn't there has no
     * effect.
     */
    public final void removeSafely(EventListener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.assertThread();
        if(this.dispatching) {
            if(this.pendingRemoves == null) {
                this.pendingRemoves = (Set)(new HashSet());
            }

            if(this.pendingRemoves == null) {
                Intrinsics.throwNpe();
            }

            this.pendingRemoves.add(listener);
        } else {
            if(this.listeners == null) {
                Intrinsics.throwNpe();
            }

            this.listeners.remove(listener);
        }

    }

    /**
     * Empties the listener list and the one-shot set, but leaves pendingRemoves as it is.
     */
    public final void clear() {
        this.assertThread();
        if(this.listeners != null) {
            if(this.listeners == null) {
                Intrinsics.throwNpe();
            }

            this.listeners.clear();
        }

        if(this.pendingAdds != null) {
            if(this.pendingAdds == null) {
                Intrinsics.throwNpe();
            }

            this.pendingAdds.clear();
        }

    }

    /**
     * Still reports a listener whose removal is pending; unlike the others, this method does no
     * thread check.
     */
    public final boolean hasListener(EventListener<T> listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        if(this.listeners == null) {
            Intrinsics.throwNpe();
        }

        return this.listeners.contains(listener);
    }

    public final boolean hasListeners() {
        this.assertThread();
        if(this.listeners == null) {
            Intrinsics.throwNpe();
        }

        return this.listeners.size() != 0;
    }

    private final void assertThread() {
        Platform.getCurrentContext().checkThread();
    }
}
