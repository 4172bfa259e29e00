/*
 * Stores and reads one instance as a JSON object in AlarmStore, keyed by an id the store hands out
 * on the first save. It also builds the content uri that tells the instance's alarm intents apart.
 */
package yo.alarm.lib.data;

import android.content.ContentResolver;
import android.net.Uri;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.alarm.lib.provider.AlarmProviderConfig;
import yo.host.options.AlarmStore;

/**
 * One ringing of an alarm, kept in the options under "alarmClock/alarm_instances/<id>".
 */
public class AlarmInstance {
	public static final int SILENT_STATE = 0;
	public static final int SNOOZE_STATE = 4;
	public static final int FIRED_STATE = 5;
	public static final int DISMISSED_STATE = 7;

	/**
	 * Stays -1 until the first save; save uses it to choose between adding and updating.
	 */
	public long id = -1;
	public long alarmId;
	// ring time, ms since the epoch
	public long time;
	public int state = SILENT_STATE;

	/**
	 * The content resolver is not read: the instances live in the options.
	 */
	public static AlarmInstance load(ContentResolver cr, long id) {
		// Missing fields fall back to alarmId -1, time 0 and SILENT_STATE; when the store has no
		// JSON for the id, load returns null.
		JSONObject json = AlarmStore.getAlarmInstance(id);
		if (json == null) return null;
		AlarmInstance instance = new AlarmInstance();
		instance.id = id;
		instance.alarmId = JsonUtil.getLong(json, "alarmId", -1);
		instance.time = JsonUtil.getLong(json, "time", 0);
		instance.state = JsonUtil.getInt(json, "state", SILENT_STATE);
		return instance;
	}

	/**
	 * Adds the instance when it has no id yet, updates it otherwise.
	 */
	public void save() {
		JSONObject json = new JSONObject();
		JsonUtil.putLong(json, "alarmId", alarmId);
		JsonUtil.putLong(json, "time", time);
		JsonUtil.putInt(json, "state", state);
		if (id == -1) {
			id = AlarmStore.addAlarmInstance(json);
		} else {
			AlarmStore.updateAlarmInstance(id, json);
		}
	}

	public void delete() {
		AlarmStore.removeAlarmInstance(id);
	}

	public Uri getUri() {
		return new Uri.Builder().scheme("content").authority(AlarmProviderConfig.getAuthority())
				.appendPath("instances").appendPath(Long.toString(id)).build();
	}

	@Override
	public String toString() {
		return "AlarmInstance{id=" + id + ", alarmId=" + alarmId + ", time=" + time + ", state=" + state + "}";
	}
}
