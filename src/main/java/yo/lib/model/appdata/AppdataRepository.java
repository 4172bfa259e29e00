/*
 * Records file use in the private shared preferences "appdata_usage", one long per relative path.
 */
package yo.lib.model.appdata;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.SystemContext;

/**
 * Appdata (landscape sprite-tree files) kept on the device.
 */
public class AppdataRepository {
	/**
	 * A landscape's appdata files expire this long after their last use: 30 days.
	 */
	public static final long LANDSCAPE_EXPIRATION_AGE_MS = 30L * 24 * 60 * 60 * 1000;
	private static final String USAGE_PREFERENCES = "appdata_usage";

	/**
	 * Notes that the file (its path relative to the appdata folder) is used: it is kept until
	 * expireAge milliseconds from now.
	 */
	public void markFileUsage(String relativePath, long expireAge) {
		SharedPreferences preferences = SystemContext.getInstance().getContext().getSharedPreferences(USAGE_PREFERENCES, Context.MODE_PRIVATE);
		// Stores an absolute time, now plus expireAge, so a later call for the same path
		// overwrites and extends it. With LANDSCAPE_EXPIRATION_AGE_MS the age is 2,592,000,000 ms,
		// past int range, hence the long constant. apply() writes to disk asynchronously.
		preferences.edit().putLong(relativePath, System.currentTimeMillis() + expireAge).apply();
	}
}
