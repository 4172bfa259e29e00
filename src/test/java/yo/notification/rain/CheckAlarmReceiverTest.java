/*
 * Drives the rain check end to end. setUp prepares background work and loads the test host with
 * its local server. The test reads that server's London forecast to choose a clock time, then
 * fixes the device clock and the last-check option. It fires the alarm receiver directly and pumps
 * background work until the notification appears, then checks its title and text. tearDown clears
 * the fixed clock before stopping the server, so later tests read the real time.
 */
package yo.notification.rain;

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
import yo.host.BackgroundWork;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.GeneralOptions;

/**
 * The rain check alarm (CheckAlarmReceiver, as AlarmManager sends it) on a morning when the
 * local server's forecast for home (London) has rain later that day: the weather update worker loads
 * the weather, the notification worker finds the rain and posts the umbrella notification. The
 * device clock is set (DateUtil's fixed time) to 07:00 of the first day whose forecast rains after
 * 07:00; the last check was the day before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class CheckAlarmReceiverTest {
	/**
	 * Milliseconds in an hour; 24 * HOUR is one day, used both for finding tomorrow and for the
	 * last-check time.
	 */
	private static final long HOUR = 3600000L;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// WorkManager starts with the host's load: the device's process and network first
		BackgroundWork.prepare(RuntimeEnvironment.getApplication());
		// The load starts the local server that both the app and firstRainyMorning read; the
		// handle is kept so tearDown can stop it.
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
		server.stop();
	}

	@Test
	public void postsTheRainNotificationOnARainyMorning() throws Exception {
		long morning = firstRainyMorning();
		DateUtil.setFixedTime(morning);
		// Puts the last check exactly 24 hours before the fixed morning; for a morning at 07:00 it
		// is 07:00 the day before.
		GeneralOptions.putOption("last_rain_check_gmt", morning - 24 * HOUR);
		Application app = RuntimeEnvironment.getApplication();
		new CheckAlarmReceiver().onReceive(app, new Intent(app, CheckAlarmReceiver.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The work runs in the background, so runUntil keeps it going until notification 32 is
		// posted, and the assertions below see the finished result.
		BackgroundWork.runUntil(() -> shadowOf(nm).getNotification(32) != null);
		Notification n = shadowOf(nm).getNotification(32);
		assertNotNull("rain notification posted", n);
		String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		System.out.println("Rain notification: " + title + " / " + text);
		// The title may name any of the three precipitation kinds; the text must end with the home
		// place's name.
		assertTrue(title, title.matches("(Rain|Thunderstorm|Hail) expected.*"));
		assertTrue(text, text.endsWith("London"));
	}

	/**
	 * 07:00 (London time is GMT) of the first day after today whose forecast at the local server has
	 * rain starting between 07:00 and midnight.
	 */
	private long firstRainyMorning() throws Exception {
		URL url = new URL(server.getUrl() + LocalServer.WEATHER_PATH + "?request=forecast&location=" + TestHost.LONDON + "&output=json&format=2");
		JSONArray intervals = new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8))
				.getJSONObject("weather").getJSONObject("intervals").getJSONArray("interval");
		// Start of tomorrow in GMT is whole days since the epoch plus one, times a day; e.g. 2.5
		// days' worth of milliseconds gives day 2, so tomorrow starts at 3 * DAY. This reads the
		// real clock, since the fixed time is not yet set when it runs.
		long tomorrow = (System.currentTimeMillis() / (24 * HOUR) + 1) * 24 * HOUR;
		for (int i = 0; i < intervals.length(); i++) {
			JSONObject interval = intervals.getJSONObject(i);
			long start = DateUtil.parseDateAlt(interval.getString("start"));
			String mode = interval.getJSONObject("sky").getJSONObject("precipitation").getString("mode");
			// The first interval from tomorrow on that starts at 07:00 or later and has rain
			// decides the day; returning 07:00 of that day keeps the rain ahead of the check.
			if (start >= tomorrow && DateUtil.hourOf(start) >= 7 && "rain".equals(mode)) return DateUtil.dayStart(start) + 7 * HOUR;
		}
		// Fails rather than run the check on a day with no rain.
		throw new AssertionError("no rain in the forecast");
	}
}
