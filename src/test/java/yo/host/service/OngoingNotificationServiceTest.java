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
import yo.host.ServerHome;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.job.WeatherJobService;

/**
 * J41: once the host has loaded it starts OngoingNotificationService (the notification setting is
 * on by default); the service posts the ongoing notification for home (London) with the current
 * temperature from the local server, as its status-bar icon and in its view with the place's name.
 * The weather comes by the background job that the host schedules for the notification, run here as
 * JobScheduler runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class OngoingNotificationServiceTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		ServerHome.refresh();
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
		assertTrue(top, top.contains("London"));
		assertNotNull("the notification's title", n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	private static Intent startedService(Application app) {
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			if (i.getComponent() != null && OngoingNotificationService.class.getName().equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}
}
