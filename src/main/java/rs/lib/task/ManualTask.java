/*
 * Overrides only doStart, with an empty body, so every way of ending the task goes through Task2's
 * own methods.
 */
package rs.lib.task;

import rs.lib.l.task.Task2;

/**
 * A task that does nothing by itself: it runs from start() until its owner calls done(),
 * errorFinish() or cancel(), e.g. to hold a composite open while something outside the task
 * system completes.
 */
public class ManualTask extends Task2 {
    @Override
    protected void doStart() {
    }
}
