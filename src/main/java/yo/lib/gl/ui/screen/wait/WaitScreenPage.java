/*
 * Base of the wait screen pages: it makes attach and detach idempotent and passes task changes
 * only to an attached page.
 */
package yo.lib.gl.ui.screen.wait;

import rs.lib.gl.ui.UiContainer;
import rs.lib.l.task.Task2;

/**
 * A page of the wait screen, as large as the screen. The screen attaches the page while it shows
 * it and tells it when the task it waits for changes.
 */
public abstract class WaitScreenPage extends UiContainer {
	protected final WaitScreen myScreen;
	private boolean myIsAttached = false;

	public WaitScreenPage(WaitScreen screen) {
		myScreen = screen;
	}

	public final void attach() {
		// Repeated attaches are ignored, so doAttach runs once per attach and detach cycle.
		if (myIsAttached) return;
		myIsAttached = true;
		doAttach();
	}

	public final void detach() {
		if (!myIsAttached) return;
		myIsAttached = false;
		doDetach();
	}

	public final void taskChange(Task2 newTask, Task2 oldTask) {
		// While the page is detached, task changes are dropped, not queued.
		if (myIsAttached) doTaskChange(newTask, oldTask);
	}

	protected abstract void doAttach();

	protected abstract void doDetach();

	protected abstract void doTaskChange(Task2 newTask, Task2 oldTask);
}
