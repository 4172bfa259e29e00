/*
 * Moves a stored alarm instance from state to state. createStateChangeIntent builds the broadcast,
 * and AlarmManager or the UI delivers it to onReceive. handleStateChange then loads the instance
 * and applies the requested state. Firing marks the instance fired and starts the ringing.
 * Snoozing stores a new time and schedules it again. Dismissing deletes the instance, then
 * switches a one-time alarm off or registers the next ring of a repeating one. hostLoader must be
 * set before the first broadcast arrives, because every change runs inside its load callback.
 */
package yo.alarm.lib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import rs.lib.util2.AlarmUtils;

import yo.alarm.AlarmsRegistry;
import yo.alarm.lib.data.AlarmInstance;
import yo.alarm.lib.data.Alarms;
import yo.host.YoHost;

/**
 * Moves alarm instances between states: fired by Android's AlarmManager at the ring time, snoozed
 * or dismissed from the main screen. Every change arrives as a broadcast built by
 * createStateChangeIntent.
 */
public class AlarmStateManager extends BroadcastReceiver {
	/**
	 * Receives analytics events; while it is null, track does nothing.
	 */
	public interface EventTracker {
		void track(String eventName, String action, String label);
	}

	public static final String ACTION_CHANGE_STATE = "yo.alarm.CHANGE_STATE";
	public static final String EXTRA_STATE = "intent.extra.alarm.state";
	public static final long SNOOZE_MS = TimeUnit.MINUTES.toMillis(10);

	public static AlarmHostLoader hostLoader;
	public static boolean debug;
	public static EventTracker eventTracker;

	/**
	 * The tag becomes a category and the instance uri becomes the data. Two intents for the same
	 * instance and tag therefore match as pending intents, while other instances get their own. A
	 * null state adds no extra, so handleStateChange reads -1 and changes nothing.
	 */
	public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, Integer state) {
		Intent intent = new Intent(context, AlarmStateManager.class);
		intent.setAction(ACTION_CHANGE_STATE);
		intent.setData(instance.getUri());
		intent.addCategory(tag);
		intent.putExtra("_id", instance.id);
		if (state != null) intent.putExtra(EXTRA_STATE, state.intValue());
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_CHANGE_STATE.equals(intent.getAction())) return;
		final Context appContext = context.getApplicationContext();
		// goAsync keeps the broadcast alive past onReceive; finish is called only after the state
		// change has run in the load callback.
		final PendingResult result = goAsync();
		hostLoader.requestLoad(() -> {
			handleStateChange(appContext, intent);
			result.finish();
		});
	}

	static void handleStateChange(Context context, Intent intent) {
		// With the -1 default, a missing state matches none of the branches below.
		long id = intent.getLongExtra("_id", -1);
		int state = intent.getIntExtra(EXTRA_STATE, -1);
		AlarmInstance instance = AlarmInstance.load(context.getContentResolver(), id);
		// This logs before the null check, so a change for a deleted instance still shows up.
		if (debug) AlarmLog.log("AlarmStateManager", "state change to " + state + ", " + instance);
		if (instance == null) return;
		if (state == AlarmInstance.FIRED_STATE) {
			setFiredState(context, instance);
		} else if (state == AlarmInstance.SNOOZE_STATE) {
			context.stopService(new Intent(context, AlarmService.class));
			instance.state = AlarmInstance.SNOOZE_STATE;
			// Snooze time counts from now, not from the old ring time: a snooze pressed at 07:03
			// rings again at 07:13. The instance keeps its id, so scheduleInstance builds a
			// matching pending intent.
			instance.time = System.currentTimeMillis() + SNOOZE_MS;
			instance.save();
			scheduleInstance(context, instance);
			track("snooze");
		} else if (state == AlarmInstance.DISMISSED_STATE) {
			context.stopService(new Intent(context, AlarmService.class));
			// This instance is deleted before the next one is registered; the next one gets a new
			// id from save.
			instance.delete();
			Alarms.Alarm alarm = Alarms.getAlarm(instance.alarmId);
			if (alarm != null) {
				if (alarm.daysOfWeek == 0) {
					Alarms.disable(alarm.id);
				} else if (alarm.enabled) {
					registerNextInstance(context, alarm);
				}
			}
			track("dismiss");
		}
	}

	private static void setFiredState(Context context, AlarmInstance instance) {
		// an alarm switched off or deleted after its instance was scheduled does not ring
		Alarms.Alarm alarm = Alarms.getAlarm(instance.alarmId);
		if (alarm == null || !alarm.enabled) {
			instance.delete();
			return;
		}
		instance.state = AlarmInstance.FIRED_STATE;
		instance.save();
		track("fired");
		if (AlarmSupport.isSupported()) {
			Intent service = new Intent(context, AlarmService.class);
			service.putExtra("_id", instance.id);
			context.startForegroundService(service);
		}
		AlarmsRegistry registry = YoHost.getInstance().getAlarmManager();
		if (!registry.isInBackground) {
			registry.onAlarmStarted.dispatch(instance);
		} else if (!AlarmSupport.isSupported()) {
			// with AlarmService ringing, its full-screen intent opens the activity
			context.startActivity(AlarmLauncher.createAlarmIntent(context, instance));
		}
	}

	/**
	 * Sets Android's alarm that fires the instance at its time.
	 */
	public static void scheduleInstance(Context context, AlarmInstance instance) {
		Intent intent = createStateChangeIntent(context, "FIRE_TAG", instance, AlarmInstance.FIRED_STATE);
		// Every instance uses request code 0; the intent's uri keeps them apart, and
		// FLAG_UPDATE_CURRENT refreshes the extras when the same instance is scheduled again.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmUtils.setAlarm(context, instance.time, operation);
	}

	public static AlarmInstance registerNextInstance(Context context, Alarms.Alarm alarm) {
		AlarmInstance instance = new AlarmInstance();
		instance.alarmId = alarm.id;
		instance.time = alarm.getNextAlarmTime(Calendar.getInstance());
		// Saving first gives the new instance its id, which scheduleInstance puts in the uri and
		// in the _id extra. Scheduled before saving, both would carry -1.
		instance.save();
		scheduleInstance(context, instance);
		return instance;
	}

	private static void track(String action) {
		if (eventTracker != null) eventTracker.track("alarm_clock", action, null);
	}
}
