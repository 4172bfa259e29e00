/*
 * Builds one user landscape on disk by zipping a bundled landscape folder into the app's "my"
 * landscapes folder, opens the organizer through OrganizerScreen and long-presses that landscape's
 * cell. It then drives the action mode: Share is checked through the chooser intent it starts
 * (stream URI, clip data, read grant and the bytes behind the URI), and Delete through its
 * confirmation dialog, the emptied row and the missing file. setUp and tearDown bracket each test
 * with the server from TestHost.load().
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * A long press on one of "My landscapes" starts the action mode with edit, share and delete;
 * Share hands the landscape's file, readable, to the system chooser through the app's FileProvider; Delete,
 * once confirmed, removes the landscape from the row and its file from the device.
 */
@RunWith(RobolectricTestRunner.class)
// a tablet-wide action bar, which shows the action mode's items as buttons
@Config(application = YoWindowApplication.class, qualifiers = "w600dp-h960dp")
public class MyLandscapesActionModeTest {
	/**
	 * Set in setUp and stopped in tearDown, so every test starts against its own running server.
	 */
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// Storage write is granted before any screen opens, so the flow runs as for a user who has
		// already allowed it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void deletesAnOwnLandscape() throws Exception {
		// a landscape the user made with the sky eraser
		File mine = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/my/harbour.yla");
		// A fresh files directory has no landscapes/my folder, and FileOutputStream throws
		// FileNotFoundException if the parent folder is missing.
		mine.getParentFile().mkdirs();
		File source = new File(LocalServer.defaultDataDir(), "landscapes/2_Cities_premium/2001");
		// Every file of the bundled landscape folder becomes one flat entry named after it.
		// Try-with-resources closes the zip, writing its central directory, before the organizer
		// reads the file.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mine))) {
			// listFiles returns null when the data folder is missing, so the test then fails here
			// rather than later.
			for (File f : source.listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
		OrganizerScreen organizer = new OrganizerScreen();
		RecyclerView row = organizer.landscapesOf("My landscapes");
		// The organizer finds the folder's contents asynchronously; a count of exactly 1 means the
		// new file is the row's only landscape.
		TestHost.idleUntil(() -> row.getAdapter().getItemCount() == 1);
		// performLongClick returns true only when a listener consumed the press, so this also
		// checks that the cell takes long presses.
		assertTrue(OrganizerScreen.cell(row, 0).performLongClick());

		View decor = organizer.activity.getWindow().getDecorView();
		// The action mode's items join the decor view only after a layout pass, so each poll
		// measures and lays out the whole window at 1080x1920 and stops once Delete is present.
		TestHost.idleUntil(() -> {
			decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 1080, 1920);
			return decor.findViewById(R.id.action_delete) != null;
		});

		assertNotNull(decor.findViewById(R.id.action_edit));
		decor.findViewById(R.id.action_share).performClick();
		// Share starts the system chooser for a result; the chooser wraps the real send intent in
		// its EXTRA_INTENT.
		Intent chooser = shadowOf(organizer.activity).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream must be a FileProvider content URI under this authority, not a file path.
		assertEquals("yo.app.fileprovider", shared.getAuthority());
		// the app that takes it may read it
		assertEquals(shared, send.getClipData().getItemAt(0).getUri());
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading the URI through the content resolver must give exactly the bytes of the file on
		// disk.
		assertTrue(Arrays.equals(Files.readAllBytes(mine.toPath()), organizer.activity.getContentResolver().openInputStream(shared).readAllBytes()));
		decor.findViewById(R.id.action_delete).performClick();
		// Delete first shows a confirmation dialog; nothing is removed until its positive button
		// is clicked.
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Removal completes asynchronously, so the test waits for the row to empty before checking
		// the file.
		TestHost.idleUntil(() -> row.getAdapter().getItemCount() == 0);
		assertEquals(0, row.getAdapter().getItemCount());
		assertFalse(mine.exists());
	}
}
