package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

/**
 * J48: with the ongoing notification on, JobsController keeps a periodic job (every 60 minutes, the
 * remote configuration's interval) that refreshes home's current weather; run as JobScheduler runs
 * it, WeatherJobService loads the weather from the local server into the cache and finishes the job
 * without asking for a reschedule.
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
		assertEquals(60 * 60000L, job.getIntervalMillis());

		WeatherJobService service = Robolectric.buildService(WeatherJobService.class).create().get();
		assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
		TestHost.idleUntil(() -> shadowOf(service).getIsJobFinished());
		assertTrue(shadowOf(service).getIsJobFinished());
		assertFalse(shadowOf(service).getIsRescheduleNeeded());
		// the job loads the weather, or finishes at once when the host is loading it already
		WeatherRequest request = YoHost.getInstance().getModel().getLocationManager().createWeatherRequest("#home", "current");
		TestHost.idleUntil(() -> WeatherManager.geti().getCache().getRecord(request, false) != null
				&& WeatherManager.geti().getCache().getRecord(request, false).isWeatherLoaded());
		WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(request, false);
		assertTrue(record.isWeatherLoaded());
		assertTrue(record.isUpdated());
	}
}
