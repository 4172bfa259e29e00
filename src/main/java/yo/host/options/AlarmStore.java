/*
 * Reads and edits alarm and alarm-instance records kept as JSON under "alarmClock" in the shared
 * options, and sends every access through the task runner thread. Each public method wraps its
 * work in a ResultTask and hands it to runAndWait. It then returns whatever the task left in
 * result once the caller is unblocked. Write paths fetch objects with toWrite true and call
 * invalidate on the write options after changing them. New ids come from the counters nextAlarmId
 * and nextAlarmInstanceId in the same alarmClock object.
 */
package yo.host.options;

import android.os.ConditionVariable;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.SystemContext;
import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

public class AlarmStore {

	/**
	 * Runnable that carries its output back to the blocked caller; getResult is only meaningful
	 * after runAndWait has returned, before that result still holds its default.
	 */
	private static abstract class ResultTask<T> implements Runnable {
		protected T result;

		public T getResult() {
			return result;
		}
	}

	public static JSONArray getAlarmInstances(final boolean toWrite) {
		ResultTask<JSONArray> resultTask = new ResultTask<JSONArray>() {
			@Override
			public void run() {
				// With toWrite true the caller may edit the returned array, so the write options
				// are invalidated here as well.
				result = JsonUtil.getArray(getAlarmClock(toWrite), "alarm_instances",
						toWrite);
				if (toWrite) Options.getWrite().invalidate();
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static JSONArray getAlarms(final boolean toWrite) {
		ResultTask<JSONArray> resultTask = new ResultTask<JSONArray>() {
			@Override
			public void run() {
				result = JsonUtil.getArray(getAlarmClock(toWrite), "alarms", toWrite);
				if (toWrite) Options.getWrite().invalidate();
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	/**
	 * Nested calls from inside another task run directly, because isOnTaskRunnerThread is true on the task
	 * runner thread.
	 */
	private static JSONObject getAlarmClock(final boolean toWrite) {
		ResultTask<JSONObject> resultTask = new ResultTask<JSONObject>() {
			@Override
			public void run() {
				JSONObject json = Options.geti(toWrite).getJson();
				result = JsonUtil.getObject(json, "alarmClock", toWrite);
				if (toWrite) Options.getWrite().invalidate();
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static JSONObject getAlarm(final long id) {
		ResultTask<JSONObject> resultTask = new ResultTask<JSONObject>() {
			@Override
			public void run() {
				// The slash path selects the entry keyed by the decimal id inside alarms, e.g. id
				// 7 reads alarms/7.
				result = (JSONObject)JsonUtil.getValue(getAlarmClock(false), "alarms/" + Long.toString(id));
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static JSONObject getAlarmInstance(final long id) {
		ResultTask<JSONObject> resultTask = new ResultTask<JSONObject>() {

			@Override
			public void run() {
				result = (JSONObject)JsonUtil.getValue(getAlarmClock(false), "alarm_instances/" + Long.toString(id));
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static long addAlarm(final JSONObject alarm) {
		ResultTask<Long> resultTask = new ResultTask<Long>() {
			@Override
			public void run() {
				// Example: with no nextAlarmId stored the id is 1, the alarm goes under key "1"
				// and the counter becomes 2, so the next call yields 2.
				long id = JsonUtil.getLong(getAlarmClock(true), "nextAlarmId", 1);
				// These nested getAlarmClock calls run inline because this task is already on the
				// runner thread; posting and blocking here would wait on the very thread that has
				// to do the work.
				JsonUtil.putObject(JsonUtil.getObject(getAlarmClock(true), "alarms", true), Long.toString(id), alarm);
				JsonUtil.putLong(getAlarmClock(true), "nextAlarmId", id + 1);
				Options.getWrite().invalidate();
				result = id;
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static int updateAlarm(final long id, final JSONObject alarm) {
		ResultTask resultTask = new ResultTask() {
			@Override
			public void run() {
				JsonUtil.putObject(JsonUtil.getObject(getAlarmClock(true), "alarms", true), Long.toString(id), alarm);
				Options.getWrite().invalidate();
			}
		};
		runAndWait(resultTask);
		// Returns 1 once the write task has completed, whether or not an alarm with that id
		// existed before.
		return 1;
	}

	public static long getNextAlarmId() {
		ResultTask<Long> resultTask = new ResultTask<Long>() {
			@Override
			public void run() {
				// Only reads the counter without advancing it, so the following addAlarm call uses
				// this same value.
				result = JsonUtil.getLong(getAlarmClock(true), "nextAlarmId", 1);
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static long addAlarmInstance(final JSONObject alarmInstance) {
		ResultTask<Long> resultTask = new ResultTask<Long>() {
			@Override
			public void run() {
				// The alarm clock object is fetched once and reused for the counter read, the
				// insert and the counter update.
				JSONObject alarmClock = getAlarmClock(true);
				long id = JsonUtil.getLong(alarmClock, "nextAlarmInstanceId", 1);
				JsonUtil.putObject(JsonUtil.getObject(alarmClock, "alarm_instances", true), Long.toString(id), alarmInstance);
				JsonUtil.putLong(alarmClock, "nextAlarmInstanceId", id + 1);
				Options.getWrite().invalidate();
				result = id;
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static int updateAlarmInstance(final long id, final JSONObject alarmInstance) {
		ResultTask resultTask = new ResultTask() {
			@Override
			public void run() {
				JsonUtil.putObject(JsonUtil.getObject(getAlarmClock(true), "alarm_instances", true), Long.toString(id), alarmInstance);
				Options.getWrite().invalidate();
			}
		};
		runAndWait(resultTask);
		return 1;
	}

	public static long getNextAlarmInstanceId() {
		ResultTask<Long> resultTask = new ResultTask<Long>() {
			@Override
			public void run() {
				result = JsonUtil.getLong(getAlarmClock(true), "nextAlarmInstanceId", 1);
			}
		};
		runAndWait(resultTask);
		return resultTask.getResult();
	}

	public static int removeAlarm(final long alarmId) {
		ResultTask<Long> resultTask = new ResultTask() {
			@Override
			public void run() {
				// Removes the id's key from alarms; the counter is left as it is and only ever
				// grows in addAlarm, so addAlarm does not hand this id out again.
				JsonUtil.remove(JsonUtil.getObject(getAlarmClock(true), "alarms", true), Long.toString(alarmId));
				Options.getWrite().invalidate();

			}
		};
		runAndWait(resultTask);
		return 1;
	}

	public static int removeAlarmInstance(final long alarmInstanceId) {
		ResultTask<Long> resultTask = new ResultTask() {
			@Override
			public void run() {
				JsonUtil.remove(JsonUtil.getObject(getAlarmClock(true), "alarm_instances", true), Long.toString(alarmInstanceId));
				Options.getWrite().invalidate();
			}
		};
		runAndWait(resultTask);
		return 1;
	}

	/**
	 * True when the caller is already on the task runner thread, which decides whether runAndWait
	 * runs the task inline or posts it.
	 */
	private static boolean isOnTaskRunnerThread() {
		return SystemContext.getInstance().taskRunner.isCurrentThread();
	}

	// Runs the task on the task runner thread, blocking the caller until it has finished
	private static void runAndWait(final ResultTask task) {
		if (isOnTaskRunnerThread()) {
			task.run();
		} else {
			final ConditionVariable condition = new ConditionVariable();
			SystemContext.getInstance().taskRunner.post(() -> runTask(task, condition));
			// Blocks until runTask opens the condition, which it does even if task.run throws.
			condition.block();
		}
	}

	/**
	 * An exception from the task propagates on the runner thread, not to the caller, who resumes
	 * with whatever result held, null if the task failed before setting it. Returns null as the
	 * Unit value the posted lambda must produce.
	 */
	private static Unit runTask(ResultTask task, ConditionVariable condition) {
		try {
			task.run();
		} finally {
			condition.open();
		}
		return null;
	}


}
