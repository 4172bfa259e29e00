/*
 * onReceive() waits for the host to load and then runs registerAlarms(). registerAlarms() walks
 * every instance id handed out so far, drops the instances whose alarms are gone or disabled,
 * reschedules the rest, and then gives each enabled alarm that has no surviving instance its next
 * one.
 */
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import yo.alarm.lib.AlarmHostLoader;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.alarm.lib.data.Alarms;
import yo.host.options.AlarmStore;

/**
 * Sets Android's alarms again after a boot, a clock or time zone change, an update, and on every
 * start of the main screen: Android forgets them on reboot.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
	/**
	 * This must be set before any broadcast arrives, because onReceive() calls it unguarded.
	 */
	public static AlarmHostLoader hostLoader;

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		// goAsync() keeps the broadcast alive after onReceive() returns, until finish() runs in
		// the load callback.
		final PendingResult result = goAsync();
		hostLoader.requestLoad(() -> {
			registerAlarms(appContext);
			result.finish();
		});
	}

	/**
	 * Instances of alarms that are gone or off are dropped; the rest are scheduled again (an instance
	 * whose time has passed fires at once). Every enabled alarm without an instance gets its next one.
	 */
	public static void registerAlarms(Context context) {
		List<Alarms.Alarm> alarms = Alarms.getAlarms(context.getContentResolver(), null);
		long nextInstanceId = AlarmStore.getNextAlarmInstanceId();
		Set<Long> scheduledAlarmIds = new HashSet<>();
		// Ids run from 1 up to the next id not yet used, and ids whose instance no longer exists
		// are skipped.
		for (long id = 1; id < nextInstanceId; id++) {
			AlarmInstance instance = AlarmInstance.load(context.getContentResolver(), id);
			if (instance == null) continue;
			Alarms.Alarm alarm = Alarms.getAlarm(instance.alarmId);
			if (alarm == null || !alarm.enabled) {
				instance.delete();
				continue;
			}
			// Fired instances count too, so a ringing alarm does not get a second instance in the
			// loop below.
			scheduledAlarmIds.add(alarm.id);
			// a ringing instance stays as it is until snoozed or dismissed
			if (instance.state != AlarmInstance.FIRED_STATE) AlarmStateManager.scheduleInstance(context, instance);
		}
		// This loop catches enabled alarms with no instance left, for example after their instance
		// was deleted above or never made.
		for (Alarms.Alarm alarm : alarms) {
			if (alarm.enabled && !scheduledAlarmIds.contains(alarm.id)) {
				AlarmStateManager.registerNextInstance(context, alarm);
			}
		}
	}
}
