/*
 * Keeps only the most recently added task and signals each addition, so listeners read
 * getLastTask() when notified.
 */
package rs.lib.l.task;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * Watches the tasks that run on a renderer's stage: each added task becomes the last task, and
 * onNewTask tells the listeners (the wait screen) about it.
 */
public class TaskMonitor {
	public final Signal<Event> onNewTask = new Signal<>();
	private Task2 lastTask;

	public void add(Task2 task) {
		this.lastTask = task;
		// Dispatched with a null event, so listeners must call getLastTask() to learn which task
		// arrived.
		this.onNewTask.dispatch(null);
	}

	public Task2 getLastTask() {
		return this.lastTask;
	}
}
