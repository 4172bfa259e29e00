/*
 * Creates a landscape folder no one uses and a stray appdata zip, then saves the options to start
 * the purge delay. It advances the main looper past 20 seconds and waits until both are gone.
 * Finally it checks that the landscape root folder itself survives.
 */
package yo.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;

/**
 * 20 seconds after the host's last options save PurgeScheduler purges, through FilePurgeManager:
 * a downloaded photo landscape that no place, wallpaper or random pick uses is deleted, and an
 * appdata file that has no record is moved out of the app's internal appdata.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class PurgeSchedulerTest {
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
	public void purgesUnusedLandscapesAndAppdata() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File unusedLandscape = LandscapeServer.resolveFile("landscape/u9x7");
		unusedLandscape.mkdirs();
		Files.write(new File(unusedLandscape, "photo.jpg").toPath(), new byte[] {1, 2, 3});
		File staleAppdata = new File(context.getFilesDir(), "appdata/landscape/old/winter_1.zip");
		staleAppdata.getParentFile().mkdirs();
		Files.write(staleAppdata.toPath(), new byte[] {1, 2, 3});

		// Saving the options is what starts the 20-second purge delay.
		Options.getWrite().apply();
		// The first idle runs whatever the save posted. idleFor then moves the looper clock 21 s,
		// one second past the delay.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		// The deletion may finish after the looper tasks have run, so the test polls the file
		// system.
		TestHost.idleUntil(() -> !unusedLandscape.exists() && !staleAppdata.exists());
		assertFalse(unusedLandscape.exists());
		assertFalse(staleAppdata.exists());
		// Only the unused landscape's own folder is removed, not the root folder that holds all
		// landscapes.
		assertTrue(LandscapeServer.resolveFile("landscape").isDirectory());
	}
}
