/*
 * Shared state between the alarm code and the main screen: a signal to listen on and a flag the
 * screen keeps current. isInBackground starts true, so a firing alarm opens the activity until the
 * screen sets it false.
 */
package yo.alarm;

import rs.lib.signal.Signal;

import yo.alarm.lib.data.AlarmInstance;

/**
 * Where a firing alarm is handed to the main screen. While the screen is in the foreground
 * (isInBackground false) onAlarmStarted is dispatched instead of opening the activity.
 */
public class AlarmsRegistry {
	public final Signal<AlarmInstance> onAlarmStarted = new Signal<>();
	public boolean isInBackground = true;
}
