/*
 * Declares the callback that a Signal calls with each dispatched value.
 */
package rs.lib.event;

/**
 * Receives the events of a Signal.
 */
public interface EventListener<T> {
    void onEvent(T e);
}
