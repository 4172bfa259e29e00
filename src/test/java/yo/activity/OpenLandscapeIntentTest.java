package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.control.SkinnedButton;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.server.LandscapeServer;

/**
 * A landscape opened from outside the app, as intents reach the running MainActivity. A
 * landscape link is downloaded from the landscape server and previewed on the stage (Cancel goes back
 * to the place's own landscape); a landscape
 * file (.yla) from another app is imported and previewed; a shared photo opens the photo editor.
 * The manifest takes what MainActivity takes: the landscape server's links from a browser and
 * .yla content, not file paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class OpenLandscapeIntentTest {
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
	public void linkFileAndPhotoOpenTheirScreens() throws Exception {
		MainScreen screen = MainScreen.open();
		YoStage stage = screen.app.getView().hud.stage;
		String link = LandscapeServer.resolvePhotoLandscapeUrl("1001");
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// The id equals the link only once the stage has switched, so waiting on it keeps the next
		// assertions from seeing the old landscape.
		screen.frameUntil(() -> link.equals(stage.getLandscape().info.getId()));
		assertEquals(link, stage.getLandscape().info.getId());
		assertTrue(stage.landscapePreview);
		// Cancel: the place's own landscape comes back, with no preview bar
		screen.tap(button(screen.app.getView().hud, "Cancel"));
		screen.frameUntil(() -> !link.equals(stage.getLandscape().info.getId()));
		assertEquals("com.yowindow.village", stage.getLandscape().info.getId());
		assertFalse(stage.landscapePreview);

		// a landscape file (.yla) that another app hands on: imported, then previewed
		File yla = new File(screen.activity.getCacheDir(), "meadow.yla");
		// Builds a flat zip from one server landscape directory: each file becomes a top-level
		// entry named by its file name. listFiles returns null for a missing directory, so this
		// loop would then fail with a NullPointerException.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(yla))) {
			for (File f : new File(LocalServer.defaultDataDir(), "landscapes/1_Nature/1002").listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		// Shared through the FileProvider, so the intent carries a content URI and not a file
		// path, as it would coming from another app.
		Uri content = FileProvider.getUriForFile(screen.activity, "yo.app.fileprovider", yla);
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, content));
		// The imported landscape keeps the file name at the end of its id, so the wait ends once
		// the stage shows it.
		screen.frameUntil(() -> stage.getLandscape().info.getId().endsWith("meadow.yla"));
		// The id is also the failure message, so a failed check shows what the stage actually
		// holds.
		assertTrue(stage.getLandscape().info.getId(), stage.getLandscape().info.getId().startsWith("file://"));
		assertTrue(stage.getLandscape().info.getId(), stage.getLandscape().info.getId().endsWith("meadow.yla"));
		PackageManager packages = screen.activity.getPackageManager();
		// CATEGORY_BROWSABLE gives the form that a browser sends, and resolveActivity must pick
		// MainActivity through its intent filter.
		Intent browsed = new Intent(Intent.ACTION_VIEW, Uri.parse(LandscapeServer.LANDSCAPE_BASE_URL + "/1001")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(MainActivity.class.getName(), packages.resolveActivity(browsed, 0).activityInfo.name);
		assertTrue(packages.queryIntentActivities(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(yla), "application/yowindow"), 0).isEmpty());

		// a photo shared from the gallery: the photo editor opens on it
		Uri photo = FileProvider.getUriForFile(screen.activity, "yo.app.fileprovider", copy(new File(LocalServer.defaultDataDir(), "landscapes/1_Nature/1002/photo.jpg"), screen));
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo);
		screen.controller.newIntent(send);
		screen.frame();
		// The editor is checked by its class name string, and its data must be the very URI that
		// was shared.
		Intent editor = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals("yo.skyeraser.activity.SkyEraserActivity", editor.getComponent().getClassName());
		assertEquals(photo, editor.getData());

		// a link from an app that names itself as the referrer by its package alone, with no scheme
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(Intent.EXTRA_REFERRER_NAME, "com.example.reader"));
		screen.frameUntil(() -> link.equals(stage.getLandscape().info.getId()));
		assertEquals(link, stage.getLandscape().info.getId());
	}

	/**
	 * Depth-first search of the display tree for the first SkinnedButton whose label text equals
	 * text. Unlabelled buttons are skipped, and a child container is searched before its later
	 * siblings. Returns null when no button matches.
	 */
	private static SkinnedButton button(DisplayObjectContainer container, String text) {
		for (DisplayObject child : container.getChildren()) {
			if (child instanceof SkinnedButton && ((SkinnedButton) child).getLabel() != null && text.equals(((SkinnedButton) child).getLabel().getText())) return (SkinnedButton) child;
			SkinnedButton found = child instanceof DisplayObjectContainer ? button((DisplayObjectContainer) child, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static File copy(File source, MainScreen screen) throws Exception {
		File target = new File(screen.activity.getCacheDir(), source.getName());
		// Files.copy throws FileAlreadyExistsException if the target exists, so a given name can
		// be copied only once into one cache directory.
		Files.copy(source.toPath(), target.toPath());
		return target;
	}
}
