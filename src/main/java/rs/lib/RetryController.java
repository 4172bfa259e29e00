/*
 * scheduleRetry() restarts a 30-second timer and marks a retry pending. When the timer fires, the
 * action runs and pending clears, but only while enabled. cancel() and dispose() stop the timer,
 * and dispose() also detaches the listener.
 */
package rs.lib;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs an action again some time after a failure. A retry that comes due while disabled is not
 * run but stays pending, so the owner can run it when it is enabled again.
 */
public class RetryController {
    private static final long RETRY_DELAY_MS = 30 * 1000;

    /**
     * Used only in the debug log line.
     */
    public String name;
    private final Runnable action;
    private final Timer timer = new Timer(RETRY_DELAY_MS, 1);
    private boolean enabled = true;
    private boolean pending;
    private final EventListener<Event> tickListener = e -> onTick();

    public RetryController(Runnable action) {
        this.action = action;
        timer.getEventDispatcher().add(tickListener);
    }

    public void scheduleRetry() {
        pending = true;
        // Stopping first restarts the countdown: failures at t and t + 20 s run the action at t +
        // 50 s.
        timer.stop();
        timer.start();
    }

    public void cancel() {
        pending = false;
        timer.stop();
    }

    public boolean isPending() {
        return pending;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void dispose() {
        cancel();
        timer.getEventDispatcher().remove(tickListener);
    }

    private void onTick() {
        // pending stays true here, so isPending() still reports the missed retry.
        if (!enabled) return;
        pending = false;
        DebugLog.logDebug("RetryController.onTick(), name=" + name);
        action.run();
    }
}
