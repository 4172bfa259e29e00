/*
 * Chooses the ringing path by API level alone.
 */
package yo.alarm.lib;

import android.os.Build;

public class AlarmSupport {
	/**
	 * True where AlarmService rings in the foreground on the "alarms" notification channel (API
	 * 26+). Elsewhere the main screen's AlarmNotifier rings.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
}
