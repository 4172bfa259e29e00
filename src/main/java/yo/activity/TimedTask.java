/*
 * A task whose start does nothing. runOnGlThread runs the runnable on the calling thread, and
 * isPaused always returns false.
 */
package yo.activity;

import rs.lib.l.task.Task2;
import yo.app.AppCore;

public class TimedTask extends Task2 {
	public long lastActiveTime;

	public TimedTask(AppCore appCore) {
	}

	public void runOnGlThread(Runnable runnable) {
		runnable.run();
	}

	public boolean isPaused() {
		return false;
	}

	@Override
	protected void doStart() {
	}
}
