/*
 * Base event that carries a type string, an optional target and a dispatched flag. Signal.dispatch
 * calls dispatchComplete after all its listeners have run, which sets the flag and then calls the
 * overridable doDispatchComplete hook. Common type names are kept in static fields, read through
 * the Companion and two static getters.
 */
package rs.lib.event;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class Event {
    private String type;
    /**
     * Becomes true on the first dispatchComplete and stays true unless a subclass resets it
     * through setMyIsDispatched.
     */
    private boolean myIsDispatched;

    /**
     * ADDED and CHANGE are read through Companion, RENDER and RESIZE through getRender and getResize.
     */
    private static String ADDED = "added";
    private static String CHANGE = "change";
    private static String RENDER = "render";
    private static String RESIZE = "resize";

    public Event(String type) {
        this.type = type;
    }

    public static final String getRender() {
        return RENDER;
    }

    public static final String getResize() {
        return RESIZE;
    }

    public final String getType() {
        return this.type;
    }

    protected final void setType(String type) {
        this.type = type;
    }

    public Object getTarget() {
        return this.target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    private Object target;

    protected final boolean getMyIsDispatched() {
        return this.myIsDispatched;
    }

    protected final void setMyIsDispatched(boolean myIsDispatched) {
        this.myIsDispatched = myIsDispatched;
    }

    /**
     * The flag is set before the hook runs, so an override already sees getMyIsDispatched() as
     * true.
     */
    public final void dispatchComplete() {
        this.myIsDispatched = true;
        this.doDispatchComplete();
    }

    protected void doDispatchComplete() {
    }

    public static final class Companion {
        public final String getAdded() {
            return ADDED;
        }

        public final String getChange() {
            return CHANGE;
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Event.Companion(null);
}
