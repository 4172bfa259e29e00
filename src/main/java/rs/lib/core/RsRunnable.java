/*
 * Declares a callback that takes no arguments and returns nothing.
 */
package rs.lib.core;

/**
 * A piece of work handed to a thread controller, a ticker or a callback.
 */
public interface RsRunnable {
    void run();
}
