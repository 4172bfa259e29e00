/*
 * Opens the main screen, then an organizer, and walks three cases. A locked Cities cell offers an
 * unlock without closing the organizer; a free Nature cell closes it with a chosen id; and a
 * second organizer's Random landscape entry closes it the same way. Each result is passed by hand
 * to the main screen's onLandscapeOrganizerFinish, and frames then run until the stage's landscape
 * id matches.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.app.R;
import yo.host.RandomLandscapeManager;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.settings.HostModel;
import yo.lib.gl.stage.YoStage;

/**
 * The landscape organizer, opened as the main screen opens it for the home place, lists the
 * built-in landscapes and the server's showcase groups (Nature, and Cities which is premium). A
 * premium landscape stays locked: a tap on it offers the full version. A tap on a free showcase
 * landscape closes the organizer with that landscape chosen for the place, and the main screen then
 * shows it; so does "Random landscape", whose landscape of the day is then seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class LandscapeOrganizerActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// this build's edition is the unlimited one: the free one loads with no licence bought
		HostModel.edition = HostModel.Edition.FREE;
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void choosesAShowcaseLandscapeWhilePremiumOnesStayLocked() throws Exception {
		MainScreen screen = MainScreen.open();
		// The stage is held once, so later checks read whichever landscape it currently shows.
		YoStage stage = screen.app.getView().hud.stage;
		OrganizerScreen organizer = new OrganizerScreen();
		LandscapeOrganizerActivity activity = organizer.activity;

		// Cell 1 of Cities shows the lock icon in this free edition.
		View locked = OrganizerScreen.cell(organizer.landscapesOf("Cities"), 1);
		assertEquals(View.VISIBLE, locked.findViewById(R.id.iv_locked).getVisibility());
		locked.performClick();
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Unlock landscape", ((TextView) offer.findViewById(R.id.install_full_version)).getText().toString());
		// The unlock offer leaves the organizer open.
		assertFalse(activity.isFinishing());
		// Dismissed before the next tap on the organizer.
		offer.dismiss();

		// Cell 1 of Nature has no lock icon.
		View free = OrganizerScreen.cell(organizer.landscapesOf("Nature"), 1);
		assertEquals(View.GONE, free.findViewById(R.id.iv_locked).getVisibility());
		free.performClick();
		TestHost.idleUntil(activity::isFinishing);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The chosen id is the server URL plus /l/1002, the landscape behind that cell.
		assertEquals(server.getUrl() + "/l/1002", shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId"));
		// the organizer's result reaches the main screen, as it does when the organizer closes
		screen.fragment.onLandscapeOrganizerFinish(Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		// frameUntil runs frames until the stage has loaded the chosen landscape, which takes more
		// than one frame.
		screen.frameUntil(() -> (server.getUrl() + "/l/1002").equals(stage.getLandscape().info.getId()));
		assertEquals(server.getUrl() + "/l/1002", stage.getLandscape().info.getId());

		// The first organizer has finished, so a new one is opened for the random choice.
		OrganizerScreen again = new OrganizerScreen();
		again.category("Random landscape").performClick();
		TestHost.idleUntil(again.activity::isFinishing);
		screen.fragment.onLandscapeOrganizerFinish(Activity.RESULT_OK, shadowOf(again.activity).getResultIntent());
		RandomLandscapeManager random = YoHost.getInstance().getRandomLandscapeSettings().getRandom();
		// The stage must show the random manager's current landscape, and once it does, that
		// landscape counts as seen.
		screen.frameUntil(() -> random.getCurrentId().equals(stage.getLandscape().info.getId()));
		assertEquals(random.getCurrentId(), stage.getLandscape().info.getId());
		assertTrue(random.isSeen());
	}
}
