/*
 * Opens the main screen, picks "Problem?" in its menu, opens the first help topic and presses its
 * button. It then checks that the current weather settings activity was started, that the help
 * page closed, and that the orientation lock was released. idleUntil waits cover the dialogs that
 * appear only after a click.
 */
package yo.host.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;

/**
 * The help's weather topic: its "Change" opens the current weather settings and closes the
 * help, which unlocks the screen's orientation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class HelpControllerChangeSourceTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void changingTheWeatherSourceClosesTheHelpAndUnlocksTheScreen() throws Exception {
		// Loaded inside the test rather than in a setup method; tearDown stops it.
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		HudTouch.chooseMenuItem(screen, "Problem?");
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		ListView topics = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Clicks topic position 0; a null view is enough for the list's item-click listener.
		topics.performItemClick(null, 0, 0);
		// The topic page is the latest dialog once it has an R.id.button.
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button) != null);
		AlertDialog page = (AlertDialog) ShadowDialog.getLatestDialog();
		// While the topic page shows, the help keeps the orientation locked to user portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, screen.activity.getRequestedOrientation());

		page.findViewById(R.id.button).performClick();
		// Drains the main looper so the activity start and the dismissal have run before they are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CurrentWeatherSettingsActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue("help closed", !page.isShowing());
		// Closing the help through Change restores the unspecified orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.activity.getRequestedOrientation());
	}
}
