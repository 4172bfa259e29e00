/*
 * Opens the main screen and turns the remote flag five_star_trick on by writing into
 * FirebaseRemoteConfig's private value map. It then rates twice through rate, which walks the
 * overflow menu to the dialog and sets the stars. After each rating the next started activity is
 * read, which consumes it, so the 5-star store intent and the 3-star mail chooser are checked in
 * turn.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.activity.OverflowMenuTest;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * Rate the app. With the remote config's "five_star_trick" on, the menu's "Rate YoWindow"
 * shows the five-star dialog: five stars open the store page, fewer stars open the feedback
 * e-mail instead. (With it off, the entry opens the store page at once: OverflowMenuTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class FiveStarDialogTest {
	private LocalServer server;
	// Assigned by the test before rate is called; rate reads its activity and fragment.
	private MainScreen screen;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fiveStarsOpenTheStoreFewerTheFeedbackMail() throws Exception {
		screen = MainScreen.open();
		// the remote config answers five_star_trick=true (the stand-in holds the values it serves)
		Field values = FirebaseRemoteConfig.class.getDeclaredField("myDefaults");
		values.setAccessible(true);
		((Map<String, String>) values.get(FirebaseRemoteConfig.getInstance())).put("five_star_trick", "true");

		// The flag is written before the first rating, since it decides whether the menu entry
		// shows the dialog.
		rate(5);
		Intent store = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=yo.app", store.getDataString());

		rate(3);
		Intent mail = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("mailto:", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	/** Picks "Rate YoWindow" in the overflow menu and gives the stars in the dialog it shows. */
	private void rate(int stars) {
		screen.fragment.getOverflowMenu().showMenu();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds a fresh row view for position i only to read its title; these rows are not
			// the list's own children.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.title);
			if (title != null && "Rate YoWindow".equals(title.getText().toString())) {
				// The loop keeps going after a match; if no row has this title, nothing is clicked
				// and the dialog checks below fail.
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
			}
		}
		// Runs a screen frame so the menu choice takes effect before the latest dialog is looked
		// up.
		screen.frame();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate YoWindow", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
		// Runs another frame so the dialog acts on the rating just set.
		screen.frame();
		// The dialog must have closed, whether the stars led to the store or to the mail.
		assertFalse(dialog.isShowing());
	}
}
