/*
 * An Event with one final reference to a payload of any type, set at construction; listeners cast
 * data to the type they expect.
 */
package rs.lib.signal;

import rs.lib.event.Event;

/**
 * An event that carries one object to the listeners of a Signal, usually the delta of the model
 * that changed.
 */
public class SignalEvent extends Event {
    public final Object data;

    public SignalEvent(String type, Object data) {
        super(type);
        this.data = data;
    }
}
