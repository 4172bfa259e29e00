/*
 * A task that is done as soon as it starts; the context is ignored.
 */
package yo.activity;

import android.content.Context;

import rs.lib.l.task.Task2;

public class StartupTask extends Task2 {
	public StartupTask(Context context) {

	}

	@Override
	protected void doStart() {
		done();
	}
}
