/*
 * Picks a place and a time from the local server's forecasts, then drives the temperature-leap
 * check end to end. The server clock is fixed first, and findLeap scans each place's coming days
 * for a leap, returning the place and the check time. The test reads that place, makes it home,
 * fixes the device clock, fires the receiver and pumps background work until the notification
 * exists. The title must match the sign of the leap found and the text must end with the place's
 * name.
 */
package yo.notification.temperatureleap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeText;
import yo.host.BackgroundWork;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;

/**
 * The temperature-leap check alarm (CheckAlarmReceiver, as AlarmManager sends it) at 13:30 on
 * the day before the local server's forecast has a leap of more than 5 degrees at home: the weather
 * update worker loads the forecast, the notification worker's check (TemperatureLeapNotifier) finds
 * the leap against today and posts "Warming/Cooling expected tomorrow" with the place. Home is the
 * first place of the local server whose coming days from a fixed day (the server's clock) have such
 * a leap; the device clock is set (DateUtil's fixed time) to 13:30 there on the day before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class CheckAlarmReceiverTest {
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	/** 2026-03-01 00:00 GMT */
	private static final long SERVER_TIME = 1772323200000L;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// WorkManager starts with the host's load: the device's process and network first
		BackgroundWork.prepare(RuntimeEnvironment.getApplication());
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
		server.stop();
	}

	@Test
	public void postsTheLeapTheDayBefore() throws Exception {
		// Must come before findLeap: the forecasts read there are served against this clock, and
		// the scan counts its days from the same time.
		server.setFixedTime(SERVER_TIME);
		Leap leap = findLeap();
		// The place's info is loaded before it is made home.
		TestHost.readPlace(leap.placeId);
		YoHost.getInstance().getModel().getLocationManager().setFixedHomeId(leap.placeId);
		DateUtil.setFixedTime(leap.checkTime);
		Application app = RuntimeEnvironment.getApplication();
		new CheckAlarmReceiver().onReceive(app, new Intent(app, CheckAlarmReceiver.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits on the notifier's own id constant.
		BackgroundWork.runUntil(() -> shadowOf(nm).getNotification(TemperatureLeapNotifier.NOTIFICATION_ID) != null);
		Notification n = shadowOf(nm).getNotification(TemperatureLeapNotifier.NOTIFICATION_ID);
		assertNotNull("temperature leap notification posted", n);
		String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("Temperature leap notification: " + title + " / " + text);
		assertEquals(leap.warming ? "Warming expected tomorrow" : "Cooling expected tomorrow", title);
		assertTrue(text, text.endsWith(leap.placeName));
	}

	/**
	 * What findLeap found: the place's id and name, the device time for the check, and whether the
	 * largest change was a rise.
	 */
	private static class Leap {
		String placeId, placeName;
		long checkTime;
		boolean warming;
	}

	/**
	 * As the check compares them: each forecast interval of a coming day, 06:00 to midnight at the
	 * place, against the interval 24 hours before; the largest change must pass 5 degrees.
	 */
	private Leap findLeap() throws Exception {
		for (LocalServer.Place place : server.getPlaces()) {
			// The place's offset from GMT in hours, parsed from its time zone text and used to
			// turn local times into GMT and back.
			float zone = TimeText.parseHoursMinutes(place.timeZone);
			TreeMap<Long, Double> forecast = forecast("gn:" + place.id);
			// Today's start at the place: server time shifted by the offset, then cut to the day's
			// start.
			long today = DateUtil.dayStart(DateUtil.addHours(SERVER_TIME, zone));
			// k runs over days 2 to 8 after today; the check runs on day k - 1, so the earliest
			// check day is tomorrow.
			for (int k = 2; k < 9; k++) {
				// The interval in force at 06:00 local on day k, converted to GMT; if the forecast
				// starts later than that, its first interval is used.
				long from = forecast.floorKey(DateUtil.subtractHours(today + k * DAY + 6 * HOUR, zone)) != null
						? forecast.floorKey(DateUtil.subtractHours(today + k * DAY + 6 * HOUR, zone)) : forecast.firstKey();
				// Range end is 36000 ms before the next local midnight, in GMT, so an interval
				// starting at that midnight is left out.
				long to = DateUtil.subtractHours(today + k * DAY + 24 * HOUR - 36000, zone);
				double max = 0;
				for (Map.Entry<Long, Double> e : forecast.subMap(from, true, to, true).entrySet()) {
					// The interval in force 24 hours earlier; intervals with none before them are
					// skipped.
					Long before = forecast.floorKey(e.getKey() - DAY);
					if (before == null) continue;
					double change = e.getValue() - forecast.get(before);
					// Keeps the signed change of largest size; e.g. changes of +3, -6 and +4 leave
					// -6, a cooling.
					if (Math.abs(change) > Math.abs(max)) max = change;
				}
				if (Math.abs(max) > 5) {
					Leap leap = new Leap();
					leap.placeId = "gn:" + place.id;
					leap.placeName = place.name;
					leap.warming = max > 0;
					// 13:30 local on the day before day k, converted to GMT for the device clock.
					leap.checkTime = DateUtil.subtractHours(today + (k - 1) * DAY + 13 * HOUR + 30 * 60000L, zone);
					return leap;
				}
			}
		}
		throw new AssertionError("no temperature leap in the local server's forecasts");
	}

	/**
	 * Reads the place's forecast as JSON and maps each interval's start to its temperature; the
	 * TreeMap's key order is what floorKey and subMap rely on.
	 */
	private TreeMap<Long, Double> forecast(String id) throws Exception {
		URL url = new URL(server.getUrl() + LocalServer.WEATHER_PATH + "?request=forecast&location=" + id + "&output=json&format=2");
		JSONArray intervals = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8))
				.getJSONObject("weather").getJSONObject("intervals").getJSONArray("interval");
		TreeMap<Long, Double> result = new TreeMap<>();
		for (int i = 0; i < intervals.length(); i++) {
			JSONObject interval = intervals.getJSONObject(i);
			result.put(DateUtil.parseDateAlt(interval.getString("start")), interval.getJSONObject("temperature").getDouble("value"));
		}
		return result;
	}
}
