/*
 * Reads the user's alarms from AlarmStore JSON into Alarm objects and lists them by scanning ids.
 * It switches one-time alarms off and works out an alarm's next ring from its hour, minutes and
 * weekday mask.
 */
package yo.alarm.lib.data;

import android.content.ContentResolver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rs.lib.json.JsonUtil;

import yo.host.options.AlarmStore;

/**
 * The alarms the user has set, kept in the options under "alarmClock/alarms/<id>": "hour",
 * "minutes", "enabled" (1 or 0) and "daysOfWeek" (bit n set = repeats on Calendar day n + 1; 0 =
 * rings once).
 */
public class Alarms {

	public static class Alarm {
		public long id;
		public int hour;
		public int minutes;
		public boolean enabled;
		public int daysOfWeek;

		/**
		 * The first ring time after now.
		 */
		public long getNextAlarmTime(Calendar now) {
			// Works on a copy, so the caller's calendar is left as it was.
			Calendar c = (Calendar) now.clone();
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minutes);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// A time equal to now counts as passed. Example: at Monday 08:00, an alarm for 07:30
			// moves to Tuesday 07:30.
			if (!c.after(now)) c.add(Calendar.DAY_OF_YEAR, 1);
			if (daysOfWeek != 0) {
				// Sunday is Calendar day 1, so it is bit 0. With a Monday-only mask of 2, that
				// Tuesday 07:30 moves on a day at a time to the next Monday 07:30.
				while ((daysOfWeek & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
					c.add(Calendar.DAY_OF_YEAR, 1);
				}
			}
			return c.getTimeInMillis();
		}
	}

	/**
	 * All alarms, by id. The content resolver, selection and its arguments are not applied: the
	 * alarms live in the options.
	 */
	public static List<Alarm> getAlarms(ContentResolver cr, String selection, String... selectionArgs) {
		List<Alarm> result = new ArrayList<>();
		long nextId = AlarmStore.getNextAlarmId();
		// Ids run from 1 up to the next id to be handed out; ids of deleted alarms load null and
		// are skipped.
		for (long id = 1; id < nextId; id++) {
			Alarm alarm = getAlarm(id);
			if (alarm != null) result.add(alarm);
		}
		return result;
	}

	public static Alarm getAlarm(long id) {
		JSONObject json = AlarmStore.getAlarm(id);
		if (json == null) return null;
		Alarm alarm = new Alarm();
		alarm.id = id;
		alarm.hour = JsonUtil.getInt(json, "hour", 0);
		alarm.minutes = JsonUtil.getInt(json, "minutes", 0);
		// Any stored value other than 1 reads as disabled.
		alarm.enabled = JsonUtil.getInt(json, "enabled", 0) == 1;
		alarm.daysOfWeek = JsonUtil.getInt(json, "daysOfWeek", 0);
		return alarm;
	}

	/**
	 * A one-time alarm is switched off once it has rung.
	 */
	public static void disable(long id) {
		JSONObject json = AlarmStore.getAlarm(id);
		if (json == null) return;
		JsonUtil.putInt(json, "enabled", 0);
		AlarmStore.updateAlarm(id, json);
	}
}
