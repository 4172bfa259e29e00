/*
 * Waits until the host shows its notification and has scheduled jobs, then cancels all of them. It
 * runs WeatherJobService with a job whose extras carry a requestId but no locationId. The job must
 * finish without a reschedule, and the scheduler must once more hold a job for "#home" with
 * requestId "current".
 */
package yo.host.job;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.PersistableBundle;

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

/**
 * A harmless mistake the code checks: a weather job that names no location (left from an older
 * schedule) loads nothing; WeatherJobService finishes it without a reschedule and JobsController
 * sets the needed jobs again, so home's weather job is still pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class WeatherJobServiceBadJobTest {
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
	public void aJobWithoutLocationIsDroppedAndTheJobsSetAgain() throws Exception {
		JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Waiting for both conditions means JobsController has done its first scheduling, so
		// cancelAll has something to clear.
		TestHost.idleUntil(() -> YoHost.getInstance().isNotificationShown() && !scheduler.getAllPendingJobs().isEmpty());
		// Clearing every job means any "#home" job found at the end was set anew after the bad job
		// ran.
		scheduler.cancelAll();
		PersistableBundle extras = new PersistableBundle();
		// Only requestId is put in the extras; locationId is left out on purpose.
		extras.putString("requestId", "current");
		WeatherJobService service = Robolectric.buildService(WeatherJobService.class).create().get();
		// Id 77 matches no scheduled job, and the value onStartJob returns is not checked here.
		service.onStartJob(new JobParameters(null, null, 77, extras, null, null, 0, false, false, false, null, null, null));
		TestHost.idleUntil(() -> shadowOf(service).getIsJobFinished());
		assertTrue(shadowOf(service).getIsJobFinished());
		assertFalse(shadowOf(service).getIsRescheduleNeeded());
		// getString returns null for a missing key, so the literals are compared first to avoid a
		// NullPointerException.
		assertTrue(scheduler.getAllPendingJobs().stream().anyMatch(j -> "#home".equals(j.getExtras().getString("locationId"))
				&& "current".equals(j.getExtras().getString("requestId"))));
	}
}
