/*
 * Opens the help twice from the main screen's menu. The first time it is cancelled, to check that
 * the portrait lock is set and then released. The second time the report action is pressed and the
 * started mail chooser is inspected. Each opening is awaited with idleUntil on the latest dialog,
 * since the dialog appears only after the menu choice.
 */
package yo.host.ui.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.content.Intent;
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

/**
 * "Problem?" in the main screen's overflow menu opens the help, "What happened?", with its
 * topics; its "Report issue" sends the feedback e-mail: a mail chooser whose subject is the
 * report line of the app and the place shown, with the prompt as text. While the help shows, the
 * screen's orientation is locked; closed (by the user or by the report), it is unlocked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class HelpControllerTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void reportIssueSendsTheFeedbackMail() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		// the help keeps the screen upright while it shows; closed by the user, it lets it turn again
		HudTouch.chooseMenuItem(screen, "Problem?");
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, screen.activity.getRequestedOrientation());
		// cancel acts as the user closing the help; its dismissal must release the lock.
		ShadowDialog.getLatestDialog().cancel();
		// Drains the main looper so work queued by the dismissal has run before the orientation is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.activity.getRequestedOrientation());

		HudTouch.chooseMenuItem(screen, "Problem?");
		// Also waits for isShowing, because until the new help appears the latest dialog is the
		// cancelled one, which is an AlertDialog too.
		TestHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		ListView topics = help.findViewById(R.id.list);
		// Exactly two topics are listed.
		assertEquals("the weather and forecast topics", 2, topics.getAdapter().getCount());

		// action_section is the report entry; clicking it starts the mail and closes the help.
		help.findViewById(R.id.action_section).performClick();
		Intent chooser = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual SENDTO mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		// The subject names the shown place both by the TestHost.LONDON id and by the name London.
		assertTrue(subject, subject.startsWith("YoWindow Report") && subject.contains(TestHost.LONDON) && subject.contains("London"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("What exactly went wrong?"));
		assertTrue("help closed", !help.isShowing());
		// Closing through the report releases the lock just as a user close does.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.activity.getRequestedOrientation());
	}
}
