/*
 * Application entry point that installs MultiDex, creates the YoHost singleton only in the main
 * process, forwards configuration changes to it and supplies the WorkManager configuration on
 * demand.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;
import yo.host.worker.WorkManagerConfig;

import java.util.List;

public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		String processName = getRunningProcessName();
		// The host is not created in the ":Metrica" process
		boolean isAppMainProcess = !(processName != null && processName.contains(":Metrica"));
		if (isAppMainProcess) {
			YoHost.create(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skipped when no host exists, as in the :Metrica process.
		if (!YoHost.isInitialized()) return;
		YoHost.getInstance().onConfigurationChanged(newConfig);
	}

	/**
	 * Finds the running app process whose pid matches this one. Returns null when the list is null
	 * or holds no match.
	 */
	private String getRunningProcessName() {
		int pid = android.os.Process.myPid();
		String currentProcName = null;
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
				if (processInfo.pid == pid) {
					currentProcName = processInfo.processName;
					break;
				}
			}
		}
		return currentProcName;
	}

	@Override
	public androidx.work.Configuration getWorkManagerConfiguration() {
		return WorkManagerConfig.create();
	}
}
