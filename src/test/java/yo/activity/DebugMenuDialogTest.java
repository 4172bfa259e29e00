/*
 * Drives the debug menu from start to finish under Robolectric. It turns the debug options and the
 * FPS counter on in the shared Options, clicks every "... panel" switch on the Debug settings
 * screen, puts a downloaded landscape file in the cache folder, and only then opens the main
 * screen, so the screen starts with all of that in place. Through HudTouch it picks "Debug" from
 * the overflow menu and the cache row from the list dialog that opens. It then checks the toast,
 * the deleted folder and the closed dialog, runs frames until the FPS text appears, and checks the
 * two HUD panels by name.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import yo.host.ui.NoWallpaperImage;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import rs.lib.display.DisplayObjectContainer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.DebugOptions;
import yo.host.ui.options.DebugSettingsActivity;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;

/**
 * With the debug options on, the overflow menu has "Debug"; its debug menu's "Clean
 * landscape cache" deletes the downloaded landscapes and says so, and the FPS counter option
 * shows the renderer's statistics over the main screen (StatsOverlay); the Debug screen's "Debug
 * panel" and "Parallax panel" switches show the stage's debug and parallax panels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class DebugMenuDialogTest {
	// Started by TestHost.load in the test body and stopped after the test.
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void debugMenuCleansTheLandscapeCache() throws Exception {
		server = TestHost.load();
		DebugOptions.setOn(true);
		DebugOptions.setFpsCounter(true);
		// Commits the option changes before the settings screen and the main screen below are
		// built.
		Options.getWrite().apply();
		// the Debug screen's "Debug panel" and "Parallax panel" switched on
		ActivityController<DebugSettingsActivity> debugScreen = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
		// The settings activity's content fragment is a PreferenceFragmentCompat, and its
		// top-level preferences are scanned by index.
		PreferenceScreen switches = ((PreferenceFragmentCompat) debugScreen.get().getContentFragment()).getPreferenceScreen();
		for (int i = 0; i < switches.getPreferenceCount(); i++) {
			// Matches on the title suffix, so both "Debug panel" and "Parallax panel" are clicked.
			// Any other title ending in " panel" would be clicked too. A click toggles a switch,
			// and the final checks expect the panels visible, so both switches must start off.
			if (switches.getPreference(i).getTitle().toString().endsWith(" panel")) switches.getPreference(i).performClick();
		}
		// Takes the settings activity through the rest of its lifecycle before the main screen
		// opens.
		debugScreen.pause().stop().destroy();
		// The file is made with its parent folders, and its content only needs to exist so that
		// the folder's removal can be seen.
		File cache = LandscapeServer.resolveFile("landscape");
		File downloaded = new File(cache, "x1/landscape.ywlj");
		downloaded.getParentFile().mkdirs();
		Files.write(downloaded.toPath(), "{}".getBytes());
		MainScreen screen = MainScreen.open();

		HudTouch.chooseMenuItem(screen, "Debug");
		Dialog debug = ShadowDialog.getLatestDialog();
		assertTrue(debug.isShowing());
		// Rows of this list dialog are found by the value of their DummyAdapter item, not by their
		// label.
		HudTouch.chooseListItem(debug.findViewById(R.id.list), "cleanLandscapeCache");
		assertEquals("Cache cleaned", ShadowToast.getTextOfLatestToast());
		assertFalse(cache.exists());
		assertFalse(debug.isShowing());

		TextView stats = screen.activity.findViewById(R.id.fpsTextView);
		// The FPS text is filled in by frames, so frames run until it starts with "FPS:" or 20 s
		// pass. The assertion below reports the actual text if it never does.
		screen.frameUntil(() -> stats.getText().toString().startsWith("FPS:"));
		assertEquals(View.VISIBLE, stats.getVisibility());
		assertTrue(stats.getText().toString(), stats.getText().toString().startsWith("FPS:"));
		// The panels are looked up by name in the HUD's main view container.
		DisplayObjectContainer hud = screen.app.getView().hud.getMainView();
		assertTrue(hud.getChildByName("Debug Panel").isVisible());
		assertTrue(hud.getChildByName("Parallax Panel").isVisible());
	}
}
