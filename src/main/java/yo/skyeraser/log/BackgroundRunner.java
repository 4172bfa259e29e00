/*
 * Wraps Thread.sleep for code on background threads.
 */
package yo.skyeraser.log;

/** Helpers for code that runs on a background thread. */
public class BackgroundRunner {
    /** Sleeps the current thread; an interrupt ends the sleep early and is kept on the thread. */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Setting the flag again lets code further up the thread see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
