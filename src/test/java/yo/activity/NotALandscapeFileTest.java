/*
 * Hands the running main screen a plain text file as a VIEW intent through the app's FileProvider,
 * and checks that the file is refused. The latest toast must read the load error text, the stage
 * must keep the landscape id recorded before the intent, and no activity may be started. setUp
 * starts the local server with TestHost.load and tearDown stops it, so each test runs against its
 * own server.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * A harmless mistake: another app hands MainActivity a file that is not a landscape
 * (a text file). The main screen says "Landscape load error", keeps its landscape and opens
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class NotALandscapeFileTest {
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
	public void textFileIsRefused() throws Exception {
		MainScreen screen = MainScreen.open();
		// The landscape id is taken before the intent so the later assertion can prove that it did
		// not change.
		String landscape = screen.app.getView().hud.stage.getLandscape().info.getId();
		File notes = new File(screen.activity.getCacheDir(), "notes.txt");
		// The content only needs to be something that is not a landscape archive.
		Files.write(notes.toPath(), "not a landscape".getBytes(StandardCharsets.UTF_8));
		// The authority must match a FileProvider declared for the app, or getUriForFile throws
		// IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(screen.activity, "yo.app.fileprovider", notes);

		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
		screen.frame();
		assertEquals("Landscape load error", ShadowToast.getTextOfLatestToast());
		assertEquals(landscape, screen.app.getView().hud.stage.getLandscape().info.getId());
		// getNextStartedActivity returns null when nothing was started, so any intent here would
		// mean that the text file opened some screen.
		assertNull(shadowOf(screen.activity).getNextStartedActivity());
	}
}
