package yo.host.worker;

import android.util.Log;

import androidx.work.Configuration;

import rs.lib.util3.DebugFlags;

/**
 * WorkManager's configuration, handed over by the application (on-demand initialisation).
 */
public class WorkManagerConfig {
	public static Configuration create() {
		return new Configuration.Builder()
				.setMinimumLoggingLevel(DebugFlags.debugBuild ? Log.DEBUG : Log.INFO)
				.build();
	}
}
