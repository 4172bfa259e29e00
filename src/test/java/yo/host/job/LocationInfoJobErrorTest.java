/*
 * Loads the host and then stops the local server, so the options still point at a server URL that
 * no longer answers. Both location-info job services are then started directly with hand-made
 * extras, and both must finish and ask for a reschedule.
 */
package yo.host.job;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * Error path: when the location server cannot be reached, both background location-info
 * jobs finish and ask the job scheduler to run them again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationInfoJobErrorTest {
	@Before
	public void setUp() throws Exception {
		// load writes the options and sets London as home while the server is up; stopping it
		// right away makes every later request fail.
		TestHost.load().stop();
	}

	/**
	 * Builds job parameters that carry only the job id and the extras, with nulls, zero and false
	 * for the rest.
	 */
	private static JobParameters params(int jobId, PersistableBundle extras) {
		return new JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null);
	}

	@Test
	public void jobsAskToBeRescheduledWhenTheServerIsDown() throws Exception {
		PersistableBundle place = new PersistableBundle();
		// These are the extras keys a place-info job carries: the resolved place id and a client
		// item name.
		place.putString("resolvedId", "gn:2950159");
		place.putString("clientItem", "test");
		DownloadLocationInfoJobService info = Robolectric.buildService(DownloadLocationInfoJobService.class).create().get();
		// Job id 3 is used for the place-info job, and onStartJob must return true, meaning the
		// work runs asynchronously.
		assertTrue(info.onStartJob(params(3, place)));
		TestHost.idleUntil(() -> shadowOf(info).getIsJobFinished());
		assertTrue(shadowOf(info).getIsJobFinished());
		assertTrue(shadowOf(info).getIsRescheduleNeeded());

		PersistableBundle fix = new PersistableBundle();
		// Any coordinates will do, because no server answers.
		fix.putDouble("latitude", 52.52);
		fix.putDouble("longitude", 13.4);
		fix.putString("clientItem", "test");
		DownloadGeoLocationInfoJobService geo = Robolectric.buildService(DownloadGeoLocationInfoJobService.class).create().get();
		// Job id 1 is the geo-location job's id, the same one
		// DownloadGeoLocationInfoJobServiceTest finds pending.
		assertTrue(geo.onStartJob(params(1, fix)));
		TestHost.idleUntil(() -> shadowOf(geo).getIsJobFinished());
		assertTrue(shadowOf(geo).getIsJobFinished());
		assertTrue(shadowOf(geo).getIsRescheduleNeeded());
	}
}
