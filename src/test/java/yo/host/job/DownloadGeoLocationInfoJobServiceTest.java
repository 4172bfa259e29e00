/*
 * Grants location permissions, gives the shadowed location manager a network fix near Paris, picks
 * the platform location monitor and turns on geo location. It waits for job id 1 to appear in the
 * job scheduler and checks that the job names DownloadGeoLocationInfoJobService. It then starts
 * that service directly with the job's id and extras. Once the job finishes without asking for a
 * reschedule, both the location manager's last geo-location id and its "#home" must be Paris.
 */
package yo.host.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;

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
import yo.host.options.DebugOptions;
import yo.lib.model.repository.Options;
import yo.lib.model.location.LocationManager;

/**
 * With "Use current location" on and the app in the background, the device's fix near Paris
 * makes the geo-location monitor schedule DownloadGeoLocationInfoJobService; run as the job
 * scheduler runs it, the job finds Paris on the local server and home follows the device there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class DownloadGeoLocationInfoJobServiceTest {
	/**
	 * Paris's id in the "gn:" form that getLastGeoLocationId and resolveId return.
	 */
	private static final String PARIS = "gn:2988507";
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
	public void homeFollowsTheDeviceToParis() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted before geo location is turned on.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(48.86);
		fix.setLongitude(2.35);
		fix.setAccuracy(50);
		// The fix is stamped with the current wall-clock time.
		fix.setTime(System.currentTimeMillis());
		// setLastKnownLocation is the only source of the fix, because no location updates are
		// delivered in this test.
		shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix);

		// Play services' fused provider gets no fix under Robolectric: the app's own setting picks
		// the platform location monitor
		DebugOptions.setAndroidLocationMonitor("pure_android");
		// The debug option is saved before geo location is turned on below.
		Options.getWrite().apply();
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		manager.setGeoLocationEnabled(true);
		// apply() commits the geo-location setting, which leads to the job being scheduled.
		manager.apply();
		JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The job is polled by id 1, the same id LocationInfoJobErrorTest uses for this service.
		TestHost.idleUntil(() -> scheduler.getPendingJob(1) != null);
		JobInfo job = scheduler.getPendingJob(1);
		assertNotNull(job);
		assertEquals(DownloadGeoLocationInfoJobService.class.getName(), job.getService().getClassName());

		DownloadGeoLocationInfoJobService service = Robolectric.buildService(DownloadGeoLocationInfoJobService.class).create().get();
		// Only the job's id and extras come from the pending job; the remaining constructor
		// arguments are nulls, zero and false.
		JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
		// By the JobService contract, onStartJob returning true means the work continues
		// asynchronously and ends with a jobFinished call.
		assertTrue(service.onStartJob(params));
		TestHost.idleUntil(() -> shadowOf(service).getIsJobFinished());
		assertTrue(shadowOf(service).getIsJobFinished());
		// getIsRescheduleNeeded reports the flag that the service passed to jobFinished.
		assertFalse(shadowOf(service).getIsRescheduleNeeded());
		assertEquals(PARIS, manager.getLastGeoLocationId());
		assertEquals(PARIS, manager.resolveId("#home"));
	}
}
