package yo.host.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.GeneralOptions;
import yo.lib.model.landscape.CheckShowcaseVersionTask;

/**
 * J44: the periodic showcase check that the host enqueues at start runs for a user who installed the
 * app before the showcase came: CheckShowcaseVersionWorker brings the showcase cache up to the
 * landscape server's, then CheckNewLandscapesWorker finds its groups new and leaves the "new
 * landscapes added" notice pending for the next launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class CheckShowcaseVersionWorkerTest {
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
	public void leavesTheNewLandscapesNoticePending() throws Exception {
		assertFalse(GeneralOptions.getBooleanOption("new_landscapes_notification_pending", false));
		// the app was installed by a version from before the showcase (644), so its groups are new
		GeneralOptions.setInstallVersionCode(643);
		CheckShowcaseVersionTask.ourInstallVersionCode = 643;
		assertTrue(EnqueuedWork.run(CheckShowcaseVersionWorker.class) instanceof ListenableWorker.Result.Success);
		assertTrue(EnqueuedWork.run(CheckNewLandscapesWorker.class) instanceof ListenableWorker.Result.Success);
		assertTrue(GeneralOptions.getBooleanOption("new_landscapes_notification_pending", false));
	}
}
