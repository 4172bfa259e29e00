/*
 * Robolectric test that follows one alarm through Android shadows. ShadowAlarmManager's next
 * scheduled alarm is what Android would fire, and ShadowDialog supplies the time picker. The
 * recorded service starts reveal AlarmService's intent, which the test then runs by hand. Each
 * stage waits with TestHost.idleUntil because the work finishes after the call that starts it. The
 * local server is started before and stopped after the test.
 */
package com.android.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.activity.MainActivity;
import yo.alarm.lib.AlarmLauncher;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.alarm.lib.data.Alarms;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.ui.alarm.AlarmListActivity;

/**
 * The user adds a 07:30 alarm in AlarmListActivity (its time picker), which lists it and sets
 * Android's alarm; after a reboot AlarmInitReceiver sets it again; at 07:30 the alarm fires
 * (AlarmStateManager) and AlarmService rings with a full-screen notification that opens the main
 * screen; snoozed, it rings again 10 minutes later; dismissed, the one-time alarm is off, and so
 * the list shows it when the user comes back to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class AlarmInitReceiverTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void setRebootRingSnoozeAndDismiss() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ActivityController<AlarmListActivity> listScreen = Robolectric.buildActivity(AlarmListActivity.class).setup();
		AlarmListActivity list = listScreen.get();
		// The add button must exist before it is clicked; until then findViewById returns null.
		TestHost.idleUntil(() -> list.findViewById(R.id.add_alarm_button) != null);
		list.findViewById(R.id.add_alarm_button).performClick();
		// Clicking add shows a TimePickerDialog, taken as the latest dialog.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idleUntil(() -> ((ListView) list.findViewById(R.id.alarm_list)).getCount() == 1);
		ListView listView = list.findViewById(R.id.alarm_list);
		// Builds row 0 straight from the adapter, so the check does not depend on the list having
		// been laid out.
		TextView time = listView.getAdapter().getView(0, null, listView).findViewById(R.id.time);
		// The pattern allows an optional leading zero and any suffix, so both "7:30 AM" and
		// "07:30" pass.
		assertTrue(time.getText().toString(), time.getText().toString().matches("0?7:30.*"));
		// The trigger is read back through the default-zone Calendar, so the hour and minute
		// checks hold in any test time zone.
		ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		Calendar ring = Calendar.getInstance();
		ring.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(7, ring.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, ring.get(Calendar.MINUTE));

		// a reboot: Android forgets the alarm, the boot broadcast sets it again
		am.cancel(alarm.operation);
		// The component is set explicitly, so only AlarmInitReceiver gets the broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(app, AlarmInitReceiver.class)));
		TestHost.idleUntil(() -> shadowOf(am).peekNextScheduledAlarm() != null);
		alarm = shadowOf(am).peekNextScheduledAlarm();
		// The alarm set again must trigger at exactly the original millisecond.
		assertEquals(ring.getTimeInMillis(), alarm.triggerAtTime);

		// 07:30: it fires and rings, over the list
		listScreen.pause().stop();
		// Sending the scheduled PendingIntent plays the part of Android firing the alarm.
		alarm.operation.send();
		// Robolectric records started services without running them, so the intent is looked up in
		// that record.
		TestHost.idleUntil(() -> startedAlarmService(app) != null);
		Intent ringing = startedAlarmService(app);
		assertNotNull("AlarmService started", ringing);
		// Creates AlarmService and hands it the recorded intent by hand; 0 and 1 are the flags and
		// the start id.
		Robolectric.buildService(AlarmService.class, ringing).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(41);
		// The intent saved in the full-screen PendingIntent shows which activity would open and
		// with which action.
		Intent open = shadowOf(notification.fullScreenIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(AlarmLauncher.ACTION_ALARM_TRIGGERED, open.getAction());
		// The instance id comes from the service intent's "_id" extra; -1 is only the default when
		// that extra is absent.
		AlarmInstance instance = AlarmInstance.load(null, ringing.getLongExtra("_id", -1));
		assertEquals(AlarmInstance.FIRED_STATE, instance.state);

		// snooze (the main screen's prompt sends this): rings again 10 minutes later
		long snoozedAt = System.currentTimeMillis();
		app.sendBroadcast(AlarmStateManager.createStateChangeIntent(app, "SNOOZE_TAG", instance, AlarmInstance.SNOOZE_STATE));
		TestHost.idleUntil(() -> AlarmInstance.load(null, instance.id).state == AlarmInstance.SNOOZE_STATE);
		long next = shadowOf(am).peekNextScheduledAlarm().triggerAtTime;
		// Allows up to one minute of slack. With the 10-minute snooze, a snooze at 07:30:20 may
		// trigger from 07:40:20 up to just before 07:41:20.
		assertTrue(next >= snoozedAt + AlarmStateManager.SNOOZE_MS && next < snoozedAt + AlarmStateManager.SNOOZE_MS + 60000);

		// dismiss: the instance is gone and the one-time alarm is off
		app.sendBroadcast(AlarmStateManager.createStateChangeIntent(app, "DISMISS_TAG", instance, AlarmInstance.DISMISSED_STATE));
		// Dismissal deletes the instance, so load returns null once the broadcast has been
		// handled.
		TestHost.idleUntil(() -> AlarmInstance.load(null, instance.id) == null);
		assertEquals(null, AlarmInstance.load(null, instance.id));
		// The one-time alarm's own enabled flag is cleared as well.
		assertFalse(Alarms.getAlarm(instance.alarmId).enabled);
		// back to the list: it shows the alarm off
		listScreen.restart().start().resume();
		assertFalse(((CompoundButton) listView.getAdapter().getView(0, null, listView).findViewById(R.id.enabled_switch)).isChecked());
	}

	/**
	 * Scans every service start that Robolectric recorded and returns the first one aimed at
	 * AlarmService, or null if none is. Intents without a component are skipped.
	 */
	private static Intent startedAlarmService(Application app) {
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (i.getComponent() != null && AlarmService.class.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}
}
