/*
 * Checks the organizer's Restore button first, then imports a zipped landscape by answering the
 * Browse pick request with a content URI. It follows the result: the activity finishes with
 * RESULT_OK, selectedLandscapeId points at the copied file, and the landscape collection can read
 * that file's manifest. The static yla helper, shared with LandscapeImportDamagedFileTest, builds
 * the URI from a landscape folder.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * In the organizer, "My landscapes" offers "Restore..." (from a storage folder; with none
 * chosen and none of the user's own, it says so). Add > Browse picks a .yla file (handed over by a
 * document provider); the organizer imports it into the imported landscapes and closes with it
 * chosen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LandscapeImportTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void importsAPickedLandscapeFileAndChoosesIt() throws Exception {
		// Zips landscape 1001 from the server's data folder; the last check expects its manifest
		// name to be Meadow.
		Uri picked = yla("forest.yla", new File(LocalServer.defaultDataDir(), "landscapes/1_Nature/1001"));
		OrganizerScreen organizer = new OrganizerScreen();
		TextView restore = organizer.category("My landscapes").findViewById(R.id.find_button);
		assertEquals(View.VISIBLE, restore.getVisibility());
		assertEquals("Restore...", restore.getText().toString());
		// With no folder chosen and no landscapes of the user's own, Restore only shows a toast.
		restore.performClick();
		TestHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("No landscapes found", ShadowToast.getTextOfLatestToast());

		organizer.add(R.id.browse);
		ShadowActivity.IntentForResult request = shadowOf(organizer.activity).getNextStartedActivityForResult();
		// Browse asks for a file with GET_CONTENT; the result below answers that same request.
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(organizer.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));

		TestHost.idleUntil(organizer.activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(organizer.activity).getResultCode());
		// The chosen id ends with the imported copy's path, e.g.
		// .../landscapes/imported/forest.yla, and parses as a URI whose path is an existing file.
		String chosen = shadowOf(organizer.activity).getResultIntent().getStringExtra("selectedLandscapeId");
		assertTrue(chosen, chosen.endsWith("/landscapes/imported/forest.yla"));
		assertTrue(new File(Uri.parse(chosen).getPath()).isFile());
		// The collection learns of the landscape asynchronously, so the looper runs until it has
		// an entry for the id.
		TestHost.idleUntil(() -> LandscapeInfoCollection.geti().get(chosen) != null);
		assertEquals("Meadow", LandscapeInfoCollection.geti().get(chosen).getManifest().getName());
	}

	/** A .yla file (a zip of the landscape's files) in the app's cache, as a document provider hands it over. */
	static Uri yla(String name, File landscapeDir) throws Exception {
		// Written to the cache dir, replacing any earlier file of the same name.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// landscapeDir must exist and hold only plain files: listFiles returns null for a
			// missing folder, and a subfolder would make readAllBytes throw; entries are stored
			// flat, under the file name alone.
			for (File f : landscapeDir.listFiles()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
		// getUriForFile throws if the authority's configured paths do not cover the file.
		return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "yo.app.fileprovider", file);
	}
}
