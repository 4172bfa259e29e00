/*
 * Base for delayed work: the delay is fixed at construction, dueTime is a mutable package-private
 * field that this class never sets, and subclasses supply run.
 */
package rs.lib.time;

/**
 * A piece of work that a Clock runs once its delay (in clock milliseconds) has passed.
 */
public abstract class ScheduledTask {
    final long delay;
    long dueTime;

    public ScheduledTask(long delay) {
        this.delay = delay;
    }

    /**
     * cancelled is true when the clock is disposed before the task came due.
     */
    public abstract void run(boolean cancelled);
}
