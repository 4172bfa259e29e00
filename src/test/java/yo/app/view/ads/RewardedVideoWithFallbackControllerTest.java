/*
 * Sets up a free-edition user with no purchase, no radar trial days left, a recent radar use and a
 * New York home, then opens the main screen and chooses the radar item. The offer dialog is taken
 * as the latest dialog shown, and its full-version button, reward box and video button are
 * checked. Then the video button is clicked. One frame later the dialog must be closed, no
 * activity may have started and the unlock manager must still be locked. The edition is set before
 * TestHost.load, so the host loads as the free edition.
 */
package yo.app.view.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import rs.lib.time.DateUtil;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.options.GeneralOptions;
import yo.host.settings.HostModel;
import yo.host.settings.UnlockManager;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;

/**
 * In the free edition an unpaid user (billing finds no purchase) stays locked: the radar of
 * the overflow menu, its trial days used up, offers the full version and a rewarded video; the
 * video (the ad stand-in) never plays to its end, so the offer closes and the radar stays shut.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class RewardedVideoWithFallbackControllerTest {
	// The place id carries the "gn:" prefix the location manager takes, while the JSON below
	// carries only the bare number.
	private static final String NEW_YORK = "gn:5128581";
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void unpaidUserStaysLockedAfterTheVideo() throws Exception {
		HostModel.edition = HostModel.Edition.FREE;
		server = TestHost.load();
		UnlockManager unlock = YoHost.getInstance().getModel().getUnlockManager();
		assertTrue("billing found no purchase", unlock.isLocked());
		// With zero trial days left and a last use two hours back (2 * 3600 * 1000 = 7,200,000
		// ms), the radar has no trial left, so the item leads to the offer.
		GeneralOptions.setRadarTrialDaysLeft(0);
		GeneralOptions.setRadarLastUseTime(DateUtil.currentTime() - 2 * 3600 * 1000);
		// a home in the USA, where the menu offers the radar
		JSONObject place = new JSONObject().put("id", "5128581").put("name", "New York").put("path", "6252001/5128638/5128581")
				.put("latitude", 40.71427).put("longitude", -74.00597).put("e_time_zone", "-05:00");
		// The place is put into the collection by hand, so the location server is never asked for
		// it.
		LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(place)));
		// Home is fixed before the screen opens, so the menu is built for the USA place.
		YoHost.getInstance().getModel().getLocationManager().setFixedHomeId(NEW_YORK);
		MainScreen screen = MainScreen.open();

		HudTouch.chooseMenuItem(screen, "Radar");
		// getLatestDialog returns the last dialog Robolectric recorded as shown, which is the
		// offer the radar item opened.
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertEquals("Get Full Version", ((Button) offer.findViewById(R.id.add_button)).getText().toString());
		assertEquals(View.VISIBLE, offer.findViewById(R.id.reward_box).getVisibility());
		Button video = offer.findViewById(R.id.watch_reward_video);
		assertEquals("Watch video", video.getText().toString());
		assertEquals(View.VISIBLE, ((TextView) offer.findViewById(R.id.watch_reward_text)).getVisibility());

		video.performClick();
		// A single frame lets the effects of the click run on the main screen before the checks.
		screen.frame();
		assertFalse("the offer closes", offer.isShowing());
		// getNextStartedActivity returns null when no activity start was recorded, so null here
		// means the radar screen never launched.
		assertNull("the radar does not open", shadowOf(screen.activity).getNextStartedActivity());
		assertTrue(unlock.isLocked());
	}
}
