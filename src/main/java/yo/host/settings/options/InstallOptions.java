/*
 * Stores and reads the install time as a formatted date string under the SharedPreferences key
 * installGmt; getInstallTime yields 0 when nothing was stored, otherwise the parsed time.
 */
package yo.host.settings.options;

import android.content.SharedPreferences;

import rs.lib.SystemContext;
import rs.lib.time.DateUtil;

/**
 * The time the app was installed, the start of the trial. Kept in SharedPreferences; 0 when none
 * was recorded.
 */
public class InstallOptions {
	public static long getInstallTime() {
		String value = SystemContext.getInstance().getSharedPreferences().getString("installGmt", null);
		if (value == null) return 0;
		return DateUtil.parseDateAlt(value);
	}

	public static void setInstallTime(long millis) {
		SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
		editor.putString("installGmt", DateUtil.formatDate(millis));
		// commit() writes to disk before returning; its boolean result is ignored.
		editor.commit();
	}
}
