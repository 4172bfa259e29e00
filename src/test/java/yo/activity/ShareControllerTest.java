/*
 * Runs the share flow twice from the main screen fragment: first on the home landscape, picking
 * the square image, then on a server photo landscape, picking the landscape file. After each pick,
 * frames are rendered until the activity shadow reports a started intent. That intent must be a
 * chooser wrapping an ACTION_SEND whose stream is a content URI of the app's FileProvider. The
 * stream is then opened through the content resolver: decoded as a bitmap in the first case,
 * listed as zip entries in the second, before the .yla is fed back to the app as a VIEW intent.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.server.LandscapeServer;

/**
 * Share from the main screen. The share choice offers a square image and a screenshot; the
 * square one is drawn by the renderer, read back from the frame, saved as a JPEG and handed to the
 * system chooser through the app's FileProvider with the place and its weather as text. On a photo
 * landscape it also offers the landscape file: its files, with its manifest as the landscape
 * server gives it, are packed into a .yla file that goes to the chooser the same way, and that file
 * opens again in the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class ShareControllerTest {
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
	public void squareImageAndLandscapeFileGoToTheChooser() throws Exception {
		MainScreen screen = MainScreen.open();
		// Current weather must be loaded before the share starts, because the shared text is
		// checked too.
		TestHost.idleUntil(() -> screen.app.getModel().getLocation().weather.current.weather.have);
		// The test reads the share choice from the latest alert dialog right after this call.
		screen.fragment.onLandscapeChanged();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(choice).getItems();
		assertEquals("[Square, Screenshot]", Arrays.toString(items));
		// Item 0 is Square.
		shadowOf(choice).clickOnItem(0);

		Intent[] chooser = new Intent[1];
		// The one-element array lets the lambda keep the intent it found: getNextStartedActivity
		// takes the intent off the shadow's list, so it has to be kept on the call that finds it.
		screen.frameUntil(() -> (chooser[0] = shadowOf(screen.activity).getNextStartedActivity()) != null);
		assertNotNull("the chooser opens", chooser[0]);
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).startsWith("London"));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Scheme and authority show that the image goes out through the app's FileProvider, not as
		// a file path.
		assertEquals("content://yo.app.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
		try (InputStream in = screen.activity.getContentResolver().openInputStream(uri)) {
			Bitmap image = BitmapFactory.decodeStream(in);
			// The square image is expected to be 1080 pixels on each side.
			assertEquals(1080, image.getWidth());
			assertEquals(1080, image.getHeight());
		}

		// a photo landscape of the landscape server: its files go out as one .yla file
		String link = LandscapeServer.resolvePhotoLandscapeUrl("1001");
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		screen.frameUntil(() -> link.equals(screen.app.getView().hud.stage.getLandscape().info.getId()));
		screen.fragment.onLandscapeChanged();
		choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Square, Screenshot, Landscape file]", Arrays.toString(shadowOf(choice).getItems()));
		// Index 2 is the third item, Landscape file, which is offered only on this photo
		// landscape.
		shadowOf(choice).clickOnItem(2);
		screen.frameUntil(() -> (chooser[0] = shadowOf(screen.activity).getNextStartedActivity()) != null);
		send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/yowindow", send.getType());
		uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("yo.app.fileprovider", uri.getAuthority());
		assertTrue(uri.getPath(), uri.getPath().endsWith(".yla"));
		List<String> entries = new ArrayList<>();
		// Reading the zip through the content resolver checks that the provider really serves the
		// file, not only names it.
		try (ZipInputStream zip = new ZipInputStream(screen.activity.getContentResolver().openInputStream(uri))) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) entries.add(e.getName());
		}
		// containsAll allows extra entries; only the manifest, the photo and the mask must be
		// present.
		assertTrue(entries.toString(), entries.containsAll(Arrays.asList("landscape.ywlj", "photo.jpg", "mask.png")));
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, uri));
		// The re-imported landscape's id must end with /Meadow.yla, which shows that the shared
		// archive opens again in the app.
		screen.frameUntil(() -> screen.app.getView().hud.stage.getLandscape().info.getId().endsWith("/Meadow.yla"));
		assertTrue(screen.app.getView().hud.stage.getLandscape().info.getId(), screen.app.getView().hud.stage.getLandscape().info.getId().endsWith("/Meadow.yla"));
	}
}
