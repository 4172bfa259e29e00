/*
 * Rewrites recorded weather JSON in place by recursing over nested objects and arrays. The
 * current-weather method replaces every updateTime value with a given time. The forecast method
 * first finds the first "start" string, turns its distance from today into a whole-day shift, and
 * then adds that shift to every start and finish.
 */
package yo.lib.debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import rs.lib.time.DateUtil;

/**
 * Re-bases recorded weather (promo and store-shot data) on the clock, so that it is read as fresh
 * and its forecast starts today.
 */
public class DebugWeatherUtil {

	/**
	 * Every "updateTime" of the current weather becomes time (GMT).
	 */
	public static void adjustCurrentDomStartTime(JSONObject json, long time) {
		try {
			walk(json, time, 0, false);
		}
		catch (JSONException e) {
			// The checked JSONException becomes unchecked, so callers do not handle it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The forecast's intervals move by whole days, so that the first one starts today in the
	 * place's time zone (hours from GMT).
	 */
	public static void adjustForecastDomStartTime(JSONObject json, float timeZone) {
		try {
			long first = firstStart(json);
			// Without any "start" string there is nothing to align, and the JSON stays as it is.
			if (first == 0) return;
			// Both day starts are taken in the place's time zone, so the shift is a whole number
			// of days.
			long today = DateUtil.dayStart(DateUtil.addHours(DateUtil.currentTime(), timeZone));
			// For example, if the first interval starts three local days before today, the shift
			// is three days and every start and finish moves forward by three days.
			long shift = today - DateUtil.dayStart(DateUtil.addHours(first, timeZone));
			walk(json, 0, shift, true);
		}
		catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Depth-first search in the key order of each object, looking only at the first element of an
	 * array; returns 0 when nothing is found.
	 */
	private static long firstStart(JSONObject json) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			// A "start" that is not a string is searched into rather than used.
			if (key.equals("start") && value instanceof String) return DateUtil.parseDate((String) value);
			long found = 0;
			if (value instanceof JSONObject) found = firstStart((JSONObject) value);
			if (value instanceof JSONArray && ((JSONArray) value).length() != 0 && ((JSONArray) value).opt(0) instanceof JSONObject) {
				found = firstStart(((JSONArray) value).getJSONObject(0));
			}
			if (found != 0) return found;
		}
		return 0;
	}

	private static void walk(JSONObject json, long time, long shift, boolean forecast) throws JSONException {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			// A key that matches is rewritten and not searched further.
			if (forecast && (key.equals("start") || key.equals("finish")) && value instanceof String) {
				json.put(key, DateUtil.formatDate(DateUtil.parseDate((String) value) + shift));
			}
			else if (!forecast && key.equals("updateTime") && value instanceof JSONObject) {
				((JSONObject) value).put("value", DateUtil.formatDate(time));
			}
			else if (value instanceof JSONObject) {
				walk((JSONObject) value, time, shift, forecast);
			}
			else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					// Elements that are not objects, such as numbers or nested arrays, are
					// skipped.
					if (array.opt(i) instanceof JSONObject) walk(array.getJSONObject(i), time, shift, forecast);
				}
			}
		}
	}
}
