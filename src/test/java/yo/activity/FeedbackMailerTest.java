/*
 * Checks the help dialog's report action twice on one main screen, opening the dialog each time
 * through the overflow menu's "Problem?" row. The first time, Robolectric starts any intent, so
 * the started intent's wrapped mail intent can be read for its subject. The second time, activity
 * checking is on and nothing handles mail. The test then expects a toast, no started activity, a
 * closed dialog, and an activity still running after one more frame.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * "Report issue" opens a mail whose subject names the app's version. The harmless mistake:
 * on a device with no mail app the feedback mail cannot go out; the user is told so, and help and
 * the main screen carry on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class FeedbackMailerTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void noMailAppIsToldNotCrashed() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		HudTouch.chooseMenuItem(screen, "Problem?");
		Dialog help = ShadowDialog.getLatestDialog();
		// with a mail app, the report's subject names the app's version
		help.findViewById(R.id.action_section).performClick();
		// The started intent carries the mail intent in its EXTRA_INTENT extra, and the subject is
		// printed if the check fails.
		Intent mail = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" 6.1"));

		HudTouch.chooseMenuItem(screen, "Problem?");
		help = ShadowDialog.getLatestDialog();
		// nothing on the device handles the mail
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		help.findViewById(R.id.action_section).performClick();
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity already consumed the first intent above, so null here means the
		// second click started nothing.
		assertNull(shadowOf(screen.activity).getNextStartedActivity());
		assertFalse(help.isShowing());
		// One more frame lets queued work run before the test checks that the activity is not
		// finishing.
		screen.frame();
		assertFalse(screen.activity.isFinishing());
	}
}
