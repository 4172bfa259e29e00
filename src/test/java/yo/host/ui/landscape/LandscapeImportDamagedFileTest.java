/*
 * Imports a real landscape archive and then a text file named .yla through the organizer's Browse
 * flow, each through importFile. It then opens a new organizer and counts the items in the Recent
 * row. The good file goes first so that Recent has something to list; a count of 1 shows that the
 * damaged file was copied in yet left out.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * A damaged file: a .yla that is no landscape archive is imported without harm, and the
 * organizer's Recent row, which reads each imported file's manifest, leaves it out while it still
 * lists the landscape imported before it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LandscapeImportDamagedFileTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// Grants storage write permission so the import is not held up by a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void leavesADamagedLandscapeFileOutOfRecent() throws Exception {
		// Reuses LandscapeImportTest.yla to zip landscape 1001 from the server's data folder.
		importFile(LandscapeImportTest.yla("forest.yla", new File(LocalServer.defaultDataDir(), "landscapes/1_Nature/1001")));
		File damaged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "damaged.yla");
		// Plain text bytes, so the file has a .yla name but is not a zip.
		Files.write(damaged.toPath(), "not a landscape archive".getBytes(StandardCharsets.UTF_8));
		// Exposed through the app's FileProvider authority, as a picker would hand it over.
		importFile(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "yo.app.fileprovider", damaged));

		File imported = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscapes/imported");
		// Both files are copied into the imported folder; the import does not reject the damaged
		// one.
		assertTrue(new File(imported, "forest.yla").isFile() && new File(imported, "damaged.yla").isFile());

		RecyclerView recent = new OrganizerScreen().landscapesOf("Recent");
		// Recent fills asynchronously, so the looper runs until it holds one item; the assert
		// below fails if it never does.
		TestHost.idleUntil(() -> recent.getAdapter().getItemCount() == 1);
		assertEquals(1, recent.getAdapter().getItemCount());
	}

	/** Add > Browse in the organizer, picking this file. */
	private static void importFile(Uri picked) throws Exception {
		// Opens a new organizer on every call, since each import finishes its activity.
		OrganizerScreen organizer = new OrganizerScreen();
		organizer.add(R.id.browse);
		// Takes the pick request that Browse started; the result must answer that same intent.
		ShadowActivity.IntentForResult request = shadowOf(organizer.activity).getNextStartedActivityForResult();
		shadowOf(organizer.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		// The organizer finishes once the import is done, so finishing marks completion.
		TestHost.idleUntil(organizer.activity::isFinishing);
		assertTrue(organizer.activity.isFinishing());
	}
}
