/*
 * Builds three radar paid-feature dialogs in turn on a bare AppCompatActivity, shows each with a
 * callback that counts radar openings, and checks the dialog shown last. The counter is shared by
 * all three cases: it reaches 1 on Try and must stay at 1 after the video and the purchase button.
 * setUp sets the edition before loading the host.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import localserver.LocalServer;
import yo.app.R;
import yo.app.view.ads.InterstitialOwner;
import yo.app.view.ads.RewardedVideoOwner;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.settings.HostModel;

/**
 * The paid-feature dialog as the main screen's menu shows it to an unpaid user (the free
 * edition, no licence) who taps "Radar": while trial days last it offers "Try", which opens the
 * radar; with the trial used up it offers the rewarded video, whose stand-in never rewards, so the
 * radar stays shut; "Get Full Version" leads to the purchase screen. The app stays locked.
 * (The menu itself needs the main screen's GL stage, which MainScreen.open cannot build yet.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class PaidFeatureDialogTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// Set before TestHost.load so the host loads as the free edition.
		HostModel.edition = HostModel.Edition.FREE;
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void offersTheTrialThenTheVideoAndThePurchase() {
		// A plain activity is enough to host the dialog; the main screen is not built.
		AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		AtomicInteger radarOpened = new AtomicInteger();

		// Five trial days and no ad owners: the dialog offers Try, with the days-left notice.
		radarDialog(screen, 5, false).showDialog(radarOpened::incrementAndGet);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("5 days left", ((TextView) dialog.findViewById(R.id.trial_days_left_notice)).getText().toString());
		dialog.findViewById(R.id.try_button).performClick();
		assertFalse(dialog.isShowing());
		// Try closed the dialog and ran the callback exactly once.
		assertEquals(1, radarOpened.get());

		// No days left and with ad owners: the trial box is hidden and the video is offered in its
		// place.
		radarDialog(screen, 0, true).showDialog(radarOpened::incrementAndGet);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.trial_box).getVisibility());
		TextView video = dialog.findViewById(R.id.watch_reward_video);
		assertEquals("Watch video", video.getText().toString());
		video.performClick();
		assertFalse(dialog.isShowing());
		// The video click closed the dialog without running the callback, so the count is still 1.
		assertEquals(1, radarOpened.get());

		radarDialog(screen, 0, false).showDialog(radarOpened::incrementAndGet);
		// add_button is the "Get Full Version" button; the next check only requires that it
		// started some activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.add_button).performClick();
		assertNotNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(1, radarOpened.get());
		// None of these steps unlocked the app.
		assertTrue(YoHost.getInstance().getModel().getUnlockManager().isLocked());
	}

	/**
	 * The dialog as the main screen's menu builds it for the radar (OverflowMenu): ad owners only
	 * when the trial is used up and the radar was last used more than 30 minutes ago.
	 */
	private static PaidFeatureDialog radarDialog(AppCompatActivity screen, int trialDaysLeft, boolean ads) {
		PaidFeatureDialog dialog = new PaidFeatureDialog(screen, "Radar/Map", "See where rain and clouds are moving.", 3);
		dialog.setPreviewImage(R.drawable.radar_preview);
		dialog.setTrialDaysLeft(trialDaysLeft);
		// Both ad owners are built with null and are set only when ads is true; the trial case and
		// the purchase case pass false.
		if (ads) dialog.setAdOwners(new RewardedVideoOwner(null), new InterstitialOwner(null));
		return dialog;
	}
}
