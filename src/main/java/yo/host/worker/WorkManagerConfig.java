package yo.host.worker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Configuration;

import rs.lib.util3.DebugFlags;

/**
 * WorkManager's configuration, handed over by the application (on-demand initialisation).
 */
public class WorkManagerConfig {
	public static Configuration create() {
		// the workers' future listeners run on the main thread
		HandlerExecutor.Companion.init(new Handler(Looper.getMainLooper()));
		return new Configuration.Builder()
				.setMinimumLoggingLevel(DebugFlags.debugBuild ? Log.DEBUG : Log.INFO)
				.build();
	}
}
