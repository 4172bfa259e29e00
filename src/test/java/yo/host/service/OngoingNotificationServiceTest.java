package yo.host.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.job.WeatherJobService;
import yo.host.options.NotificationPrefs;

/**
 * J41: once the host has loaded it starts OngoingNotificationService (the notification setting is
 * on by default); the service posts the ongoing notification for home (Moscow) with the current
 * temperature from the local server, as its status-bar icon and in its view with the place's name,
 * and, with the forecast switched on, the forecast strip of hourly cells.
 * The weather comes by the background job that the host schedules for the notification, run here as
 * JobScheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class OngoingNotificationServiceTest {
	private static final String MOSCOW = "gn:524901";
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// home in a time zone off GMT, whose hours the forecast cells show
		TestHost.readPlace(MOSCOW);
		YoHost.getInstance().getModel().getLocationManager().setFixedHomeId(MOSCOW);
		// the forecast switched on in the notification settings
		NotificationPrefs.setForecastEnabled(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void postsTheHomeTemperatureAndPlace() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestHost.idleUntil(() -> startedService(app) != null);
		Intent started = startedService(app);
		assertNotNull("the host starts the notification service", started);
		Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TestHost.idleUntil(() -> shadowOf(nm).getNotification(30) != null);
		// the weather comes by the background job the host keeps for the notification (J48)
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		JobInfo job = scheduler.getAllPendingJobs().stream()
				.filter(j -> "current".equals(j.getExtras().getString("requestId"))).findFirst().get();
		assertEquals("notification", job.getExtras().getString("clientItem"));
		Robolectric.buildService(WeatherJobService.class).create().get().onStartJob(new JobParameters(null, null, job.getId(),
				job.getExtras(), null, null, 0, false, false, false, null, null, null));
		// the status-bar icon shows the temperature once the weather has come
		TestHost.idleUntil(() -> shadowOf(nm).getNotification(30) != null
				&& app.getResources().getResourceEntryName(shadowOf(nm).getNotification(30).getSmallIcon().getResId()).matches("t_?\\d+"));
		Notification n = shadowOf(nm).getNotification(30);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		String icon = app.getResources().getResourceEntryName(n.getSmallIcon().getResId());
		View view = n.contentView.apply(app, new FrameLayout(app));
		String temperature = ((TextView) view.findViewById(R.id.temperature)).getText().toString();
		String top = ((TextView) view.findViewById(R.id.top)).getText().toString();
		System.out.println("Ongoing notification: icon=" + icon + ", temperature=" + temperature + ", top=" + top);
		assertTrue(icon, icon.matches("t_?\\d+"));
		assertEquals(icon.replace("t_", "-").replace("t", ""), temperature.replaceAll("[^-0-9]", ""));
		assertTrue(top, top.contains("Moscow"));
		assertNotNull("the notification's title", n.extras.getCharSequence(Notification.EXTRA_TITLE));

		// the forecast strip under the weather: hourly cells, each with its hour; a tapped cell selects
		// its hour, so the rebuilt strip starts at it (twice: a day's selection would stay at 3 pm)
		for (int tap = 0; tap < 2; tap++) {
			TestHost.idleUntil(() -> strip(app, shadowOf(nm).getNotification(30)).getChildCount() > 2);
			ViewGroup strip = strip(app, shadowOf(nm).getNotification(30));
			assertEquals(View.VISIBLE, strip.getVisibility());
			assertTrue("forecast cells", strip.getChildCount() > 2);
			String hour = ((TextView) strip.getChildAt(2).findViewById(R.id.time)).getText().toString();
			System.out.println("Forecast cell tapped: " + hour);
			assertTrue(hour, hour.matches("\\d{1,2}(:00| am| pm)"));
			strip.getChildAt(2).performClick();
			TestHost.idleUntil(() -> hour.contentEquals(firstHour(app, nm)));
			assertEquals(hour, firstHour(app, nm));
		}
	}

	private static ViewGroup strip(Application app, Notification n) {
		return n.bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.forecast_items);
	}

	private static String firstHour(Application app, NotificationManager nm) {
		ViewGroup strip = strip(app, shadowOf(nm).getNotification(30));
		return strip.getChildCount() > 1 ? ((TextView) strip.getChildAt(1).findViewById(R.id.time)).getText().toString() : null;
	}

	private static Intent startedService(Application app) {
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (i.getComponent() != null && OngoingNotificationService.class.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}
}
