/*
 * Builds the intent that opens the registered activity class for an alarm instance.
 */
package yo.alarm.lib;

import android.content.Context;
import android.content.Intent;

import yo.alarm.lib.data.AlarmInstance;

/**
 * Opens the app's main activity for a ringing alarm. The activity reads the instance id from the
 * "_id" extra.
 */
public class AlarmLauncher {
	public static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";

	/**
	 * Starts null and must be set through setActivityClass before createAlarmIntent.
	 */
	private static Class activityClass;

	public static void setActivityClass(Class value) {
		activityClass = value;
	}

	public static Intent createAlarmIntent(Context context, AlarmInstance instance) {
		Intent intent = new Intent(context, activityClass);
		// MainActivity compares this action, ignoring case, to tell alarm launches apart.
		intent.setAction(ACTION_ALARM_TRIGGERED);
		intent.setData(instance.getUri());
		intent.putExtra("_id", instance.id);
		// setFlags replaces any earlier flags. NEW_TASK allows the start from a service context,
		// and NO_USER_ACTION keeps onUserLeaveHint from firing in the activity it covers.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		return intent;
	}
}
