/*
 * Sets London's landscape to "#random", opens the main screen and checks that the stage shows
 * landscape 2469 from the local server. It then runs the enqueued DownloadRandomLandscapeWorker,
 * reads the manager's next id, runs the enqueued FileDownloadWorker and checks the three files in
 * that landscape's folder. The order matters: the folder is resolved from the next id, which
 * exists only after the random worker succeeds.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import androidx.work.ListenableWorker;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.host.worker.EnqueuedWork;
import yo.host.worker.FileDownloadWorker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.LandscapeServer;

/**
 * The main screen opens on a place whose landscape is the landscape of the day ("#random"):
 * it shows the current one from the landscape server, and once it is seen the next one is fetched
 * in the background: WorkManager runs DownloadRandomLandscapeWorker, which asks the landscape
 * server for a random landscape and downloads its manifest, then FileDownloadWorkers fetch its
 * photo and mask; the manager holds it as the next landscape of the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class DownloadRandomLandscapeWorkerTest {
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
	public void downloadsTheNextLandscapeOfTheDay() throws Exception {
		LocationInfo home = LocationInfoCollection.geti().get(TestHost.LONDON);
		home.setLandscapeId("#random");
		// apply() commits the new landscape id before the screen opens, so the first view already
		// uses "#random".
		home.apply();
		MainScreen screen = MainScreen.open();
		// The expected id is the local server's URL followed by "/l/2469".
		assertEquals(server.getUrl() + "/l/2469", screen.app.getView().hud.stage.getLandscape().info.getId());

		RandomLandscapeManager random = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
		// EnqueuedWork.run runs the work enqueued for this worker class and returns its Result,
		// which must be Success.
		assertTrue(EnqueuedWork.run(DownloadRandomLandscapeWorker.class) instanceof ListenableWorker.Result.Success);
		String next = random.getNextId();
		// The id itself is the failure message, so a wrong prefix shows what was stored.
		assertTrue(next, next.startsWith(server.getUrl() + "/l/"));
		// The local folder is "landscape/" followed by the short id that LandscapeServer derives
		// from the next id.
		File dir = LandscapeServer.resolveFile("landscape/" + LandscapeServer.getShortId(next));
		EnqueuedWork.run(FileDownloadWorker.class);
		assertTrue(new File(dir, "landscape.ywlj").isFile());
		assertTrue(new File(dir, "photo.jpg").isFile());
		assertTrue(new File(dir, "mask.png").isFile());
	}
}
