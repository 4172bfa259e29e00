/*
 * Compares the version code recorded at install with the running app's version code.
 */
package yo.host.settings.options;

import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;

import yo.host.options.GeneralOptions;

/**
 * Whether this install came as an update: the running version is newer than the one first
 * installed.
 */
public class UpdateOptions {
	public static boolean wasUpdated() {
		int installVersionCode = GeneralOptions.getInstallVersionCode();
		int currentVersionCode = ActivityLauncher.getVersionCode(SystemContext.getInstance().getContext());
		// -1 means no install version was recorded, which counts as not updated; e.g. 120 recorded
		// and 125 running gives true, and equal codes give false.
		return installVersionCode != -1 && currentVersionCode > installVersionCode;
	}
}
