/*
 * Waits for the notification and the scheduled jobs, then picks the pending job with requestId
 * "current" and checks that it is periodic, hourly and for "#home". It fixes the app's clock two
 * hours ahead so the cached record counts as not updated. It then runs WeatherJobService with the
 * job's id and extras and waits until the job has finished and the record is updated. Finally it
 * reads London again and checks that the cached record is unchanged.
 */
package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.time.DateUtil;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * With the ongoing notification on, JobsController keeps a periodic job (every 60 minutes, the
 * remote configuration's interval) that refreshes home's current weather; run as JobScheduler runs
 * it once the cached weather is due, WeatherJobService loads the weather from the local server into
 * the cache and finishes the job without asking for a reschedule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class WeatherJobServiceTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		// The fixed time is cleared before the server stops, so nothing after this test reads the
		// shifted clock.
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
		server.stop();
	}

	@Test
	public void refreshesHomeWeatherInTheBackground() throws Exception {
		JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		TestHost.idleUntil(() -> YoHost.getInstance().isNotificationShown() && !scheduler.getAllPendingJobs().isEmpty());
		JobInfo job = scheduler.getAllPendingJobs().stream()
				.filter(j -> "current".equals(j.getExtras().getString("requestId"))).findFirst().get();
		assertEquals("#home", job.getExtras().getString("locationId"));
		assertTrue(job.isPeriodic());
		// 60 * 60000L = 3,600,000 ms, that is one hour.
		assertEquals(60 * 60000L, job.getIntervalMillis());

		// an hour later: whatever the host has cached is due
		Supplier<WeatherCacheRecord> home = () -> WeatherManager.geti().getCache().getRecord(
				YoHost.getInstance().getModel().getLocationManager().createWeatherRequest("#home", "current"), false);
		// 2 * 3600000L puts DateUtil 7,200,000 ms ahead of the wall clock, past the one-hour
		// interval.
		DateUtil.setFixedTime(System.currentTimeMillis() + 2 * 3600000L);
		// This is the precondition: before the job runs, the record is either missing or not
		// updated.
		assertTrue(home.get() == null || !home.get().isUpdated());

		WeatherJobService service = Robolectric.buildService(WeatherJobService.class).create().get();
		assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
		// The test waits for both the job's finish and the updated cache record, since either may
		// be reported first.
		TestHost.idleUntil(() -> shadowOf(service).getIsJobFinished() && home.get() != null && home.get().isUpdated());
		assertTrue(shadowOf(service).getIsJobFinished());
		assertFalse(shadowOf(service).getIsRescheduleNeeded());
		WeatherCacheRecord record = home.get();
		assertTrue(record.isWeatherLoaded());
		assertTrue(record.isUpdated());
		// the place read again from the location server keeps its weather
		TestHost.readPlace(TestHost.LONDON);
		// assertEquals compares the record read now with the one read before, using equals.
		assertEquals(record, home.get());
	}
}
