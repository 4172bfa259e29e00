/*
 * Keeps its own millisecond time, which advance() moves forward by the system time elapsed since
 * the last call, leaving out spans spent paused. Every public call advances first, so due times
 * set as time + delay stay consistent. update() takes due tasks earliest first, then rearms a
 * single Timer for the next due task, and the timer's tick calls update() again. dispose() stops
 * the timer and runs each pending task with true to signal its cancellation.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.core.time.Timer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * A queue of ScheduledTasks on its own time line. Clock time runs with the system time and stands
 * still while the clock is paused; each task runs once its delay of clock time has passed, driven
 * by a Timer of the thread that first schedules a task, or by update().
 */
public class Clock {
    private final ArrayList<ScheduledTask> tasks = new ArrayList<>();
    private boolean paused = false;
    private long time = 0;
    private long lastSystemTime = System.currentTimeMillis();
    private Timer timer;
    private final EventListener<Event> tickListener = (e) -> update();

    public void add(ScheduledTask task) {
        advance();
        // dueTime is in clock time: time 5000 and delay 300 make the task due at 5300, which comes
        // later in system time if the clock is paused meanwhile.
        task.dueTime = time + task.delay;
        tasks.add(task);
        // A task with a delay of 0 or less runs inside this call, before add returns.
        update();
    }

    public void remove(ScheduledTask task) {
        tasks.remove(task);
        advance();
        scheduleTimer();
    }

    public void setPaused(boolean value) {
        if (paused == value) return;
        advance();
        paused = value;
        scheduleTimer();
    }

    /**
     * Runs every task that is due, earliest first. A task may add or remove tasks while it runs.
     */
    public void update() {
        advance();
        while (true) {
            ScheduledTask next = findNext();
            // findNext runs again on each pass because a running task may have added or removed
            // tasks.
            if (next == null || next.dueTime > time) break;
            // The task is removed before it runs, so a task that adds itself again is queued
            // afresh rather than taken out by this step.
            tasks.remove(next);
            next.run(false);
        }
        scheduleTimer();
    }

    public void dispose() {
        if (timer != null) {
            timer.stop();
            timer.getEventDispatcher().remove(tickListener);
            timer = null;
        }
        // The tasks are copied and the queue is cleared before the cancel runs, so a task that
        // adds or removes tasks while it is cancelled does not disturb the loop.
        ArrayList<ScheduledTask> cancelled = new ArrayList<>(tasks);
        tasks.clear();
        for (ScheduledTask task : cancelled) {
            task.run(true);
        }
    }

    private void advance() {
        long now = System.currentTimeMillis();
        // While paused, lastSystemTime still moves on, so the paused span is never counted later.
        if (!paused) time += now - lastSystemTime;
        lastSystemTime = now;
    }

    private ScheduledTask findNext() {
        ScheduledTask result = null;
        for (ScheduledTask task : tasks) {
            if (result == null || task.dueTime < result.dueTime) result = task;
        }
        return result;
    }

    private void scheduleTimer() {
        ScheduledTask next = findNext();
        if (next == null || paused) {
            if (timer != null) timer.stop();
            return;
        }
        // Clamped at 0 when the next task is already overdue.
        long delay = Math.max(0, next.dueTime - time);
        if (timer == null) {
            timer = new Timer(delay);
            timer.getEventDispatcher().add(tickListener);
        }
        // Stopping and restarting with the fresh delay replaces any earlier pending delay.
        timer.stop();
        timer.setDelay(delay);
        timer.start();
    }
}
