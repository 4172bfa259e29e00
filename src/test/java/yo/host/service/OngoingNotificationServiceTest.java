/*
 * Drives the ongoing weather notification end to end. Setup loads the host against a local server
 * and fixes home to MOSCOW with the forecast on. The test waits for the host to start
 * OngoingNotificationService, starts it from that very intent, and then runs the pending weather
 * job by hand so the notification gets data. The helpers read the posted notification afresh on
 * each call: startedService finds the start intent, strip inflates the expanded view's forecast
 * row, and hours lists that row's time labels.
 */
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
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import localserver.LocalServer;
import rs.lib.SystemContext;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.job.WeatherJobService;
import yo.host.options.NotificationPrefs;
import yo.notification.forecast.OngoingWeatherModel;

/**
 * Once the host has loaded it starts OngoingNotificationService (the notification setting is
 * on by default); the service posts the ongoing notification for home (Moscow) with the current
 * temperature from the local server, as its status-bar icon and in its view with the place's name,
 * and, with the forecast switched on, the forecast strip of hourly cells.
 * The weather comes by the background job that the host schedules for the notification, run here as
 * JobScheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class OngoingNotificationServiceTest {
	/**
	 * Place id used both to read the place and as the fixed home; the place name checked later
	 * comes from it.
	 */
	private static final String MOSCOW = "gn:524901";
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// Keeps the server that loading returns so tearDown can stop it after each test.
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
		// The host starts the service asynchronously, so the looper runs until a matching start
		// intent is recorded; the next line looks it up again for use.
		TestHost.idleUntil(() -> startedService(app) != null);
		Intent started = startedService(app);
		assertNotNull("the host starts the notification service", started);
		// The service is built from the intent the host sent and given one start command (flags 0,
		// start id 1), as the system would give it.
		OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service posts under id 30; it may post there before any weather arrives, so the icon
		// is checked only after the job has run.
		TestHost.idleUntil(() -> shadowOf(nm).getNotification(30) != null);
		// the weather comes by the background job the host keeps for the notification
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Picks the pending job whose extras carry requestId "current"; get() throws if the host
		// scheduled none, which fails the test here.
		JobInfo job = scheduler.getAllPendingJobs().stream()
				.filter(j -> "current".equals(j.getExtras().getString("requestId"))).findFirst().get();
		assertEquals("notification", job.getExtras().getString("clientItem"));
		// The job service is created and its onStartJob is called directly, with parameters built
		// from the pending job's id and extras, because the scheduler does not run jobs by itself
		// here.
		Robolectric.buildService(WeatherJobService.class).create().get().onStartJob(new JobParameters(null, null, job.getId(),
				job.getExtras(), null, null, 0, false, false, false, null, null, null));
		// the status-bar icon shows the temperature once the weather has come
		TestHost.idleUntil(() -> shadowOf(nm).getNotification(30) != null
				&& app.getResources().getResourceEntryName(shadowOf(nm).getNotification(30).getSmallIcon().getResId()).matches("t_?\\d+"));
		Notification n = shadowOf(nm).getNotification(30);
		// The ongoing flag bit must be set on the posted notification.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		String icon = app.getResources().getResourceEntryName(n.getSmallIcon().getResId());
		// The small RemoteViews is inflated into a throwaway FrameLayout so its text views can be
		// read.
		View view = n.contentView.apply(app, new FrameLayout(app));
		String temperature = ((TextView) view.findViewById(R.id.temperature)).getText().toString();
		String top = ((TextView) view.findViewById(R.id.top)).getText().toString();
		System.out.println("Ongoing notification: icon=" + icon + ", temperature=" + temperature + ", top=" + top);
		assertTrue(icon, icon.matches("t_?\\d+"));
		// Turns the icon name into the number it shows and compares that with the digits and minus
		// sign of the text: t_5 becomes -5 and t12 becomes 12, so a text such as "-5°" must strip
		// down to "-5".
		assertEquals(icon.replace("t_", "-").replace("t", ""), temperature.replaceAll("[^-0-9]", ""));
		assertTrue(top, top.contains("Moscow"));
		assertNotNull("the notification's title", n.extras.getCharSequence(Notification.EXTRA_TITLE));

		// the forecast strip under the weather: hourly cells, each with its hour; a tap on the third
		// highlights it, the strip keeps its hours, and the tapped hour is the selected moment
		TestHost.idleUntil(() -> strip(app, nm).getChildCount() > 2);
		// Each call inflates the expanded view again, so the strip reflects the latest posted
		// notification.
		ViewGroup strip = strip(app, nm);
		assertEquals(View.VISIBLE, strip.getVisibility());
		List<String> hours = hours(strip);
		// hours skips child 0, so hours index 1 is child 2, the cell tapped below.
		String hour = hours.get(1);
		System.out.println("Forecast cells: now " + hours + ", tapped: " + hour);
		assertTrue(hour, hour.matches("\\d{1,2}(:00| am| pm)"));
		// The tap's effect shows only in a reposted notification, hence the wait on a freshly
		// inflated strip until child 2 has a colour background.
		strip.getChildAt(2).performClick();
		TestHost.idleUntil(() -> strip(app, nm).getChildAt(2).getBackground() instanceof ColorDrawable);
		// The earlier strip is a stale inflation, so it is rebuilt before its hours and background
		// are compared.
		strip = strip(app, nm);
		assertEquals(hours, hours(strip));
		assertTrue(strip.getChildAt(2).getBackground() instanceof ColorDrawable);
		// Reads the service's private field controller and then that object's field model;
		// renaming either one breaks this line at run time.
		OngoingWeatherModel model = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "controller"), "model");
		// The selected moment's local time, formatted by the app clock, must equal the tapped
		// cell's label, e.g. "14:00".
		assertEquals(hour, SystemContext.getInstance().getClock().formatHms(model.getMoment().getLocalTime()));
	}

	private static ViewGroup strip(Application app, NotificationManager nm) {
		// Expects notification 30 to exist; otherwise getNotification returns null and this line
		// throws.
		return shadowOf(nm).getNotification(30).bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.forecast_items);
	}

	private static List<String> hours(ViewGroup strip) {
		List<String> hours = new ArrayList<>();
		// Starts at child 1 and reads each cell's time label, so the list holds one entry for
		// every cell after the first.
		for (int i = 1; i < strip.getChildCount(); i++) hours.add(((TextView) strip.getChildAt(i).findViewById(R.id.time)).getText().toString());
		return hours;
	}

	/**
	 * Scans every service start the application recorded and returns the first one aimed at
	 * OngoingNotificationService by class name, or null when there is none; idleUntil treats null
	 * as "not yet".
	 */
	private static Intent startedService(Application app) {
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (i.getComponent() != null && OngoingNotificationService.class.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}
}
