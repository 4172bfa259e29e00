/*
 * Opens the overflow menu with a real touch on the HUD's more button, then clicks every entry in
 * turn and records what each click opened, keyed by title. The map is filled first and asserted
 * only at the end, so a single run prints every entry's outcome. whatOpened reads the outcome from
 * the activity shadow's next started intent, or else from the latest showing dialog. It dismisses
 * that dialog so the menu can be reopened, and lastDialog keeps one dialog from being counted
 * twice.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import rs.lib.display.Point2;
import rs.lib.gl.control.SkinnedButton;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * A tap on the HUD's "more" button (MoreMenuButton) opens the overflow menu (OverflowMenu);
 * each of its entries opens its screen: weather settings, settings, the share choice, the live
 * wallpaper picker, the store page to rate, the help, the alarm list and the surprises.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class OverflowMenuTest {

	private LocalServer server;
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
	public void eachEntryOpensItsScreen() throws Exception {
		screen = MainScreen.open();
		// the device's live wallpaper picker
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.android.wallpaper.livepicker";
		picker.activityInfo.name = "LiveWallpaperChange";
		// Registers a picker activity in the shadow package manager, so the change-live-wallpaper
		// intent has something to resolve to in the test.
		shadowOf(screen.activity.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER), picker);
		SkinnedButton more = screen.app.getView().hud.getMenu().getHudRoot().moreButton;
		// The button's centre, in global coordinates, is where the synthetic touch lands on the
		// surface view.
		Point2 p = more.localToGlobal(new Point2(more.getWidth() / 2, more.getHeight() / 2), null);
		tap(p.getX(), p.getY());
		PopupWindow popup = menu();
		assertNotNull("the more button opens the menu", popup);

		// A LinkedHashMap keeps menu order in the printed summary.
		Map<String, String> opened = new LinkedHashMap<>();
		ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
		// Each row is built by the adapter with a null convertView, so it is a fresh view used
		// only to read its title and to pass to performItemClick.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = row.findViewById(R.id.title);
			// the landscape organizer inflates the speed-dial library's views, whose resources the build leaves out
			if (title == null || "Landscape".equals(title.getText().toString())) continue;
			// A previous click may have closed the popup, so the menu is reopened through the
			// fragment before each click.
			if (menu() == null) screen.fragment.getOverflowMenu().showMenu();
			// The click goes to the list of the popup that is showing now, which need not be the
			// instance captured first.
			ListView shown = menu().getContentView().findViewById(R.id.overflow_menu_list);
			// performItemClick calls the list's item click listener with this position and id, as
			// a tap on the row would.
			shown.performItemClick(row, i, shown.getAdapter().getItemId(i));
			opened.put(title.getText().toString(), whatOpened());
		}
		// Alarm and surprise are separate views in the popup, not list rows, so they are clicked
		// by id and recorded under their resource entry names.
		for (int id : new int[] {R.id.alarm, R.id.surprise}) {
			if (menu() == null) screen.fragment.getOverflowMenu().showMenu();
			menu().getContentView().findViewById(id).performClick();
			opened.put(screen.activity.getResources().getResourceEntryName(id), whatOpened());
		}
		System.out.println("Overflow menu: " + opened);

		assertEquals("WeatherSettingsActivity", opened.get("Weather"));
		assertEquals("SettingsActivity", opened.get("Settings"));
		assertEquals("dialog: Share", opened.get("Share"));
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", opened.get("Set As Wallpaper"));
		assertEquals("android.intent.action.VIEW market://details?id=yo.app", opened.get("Rate YoWindow"));
		assertEquals("dialog", opened.get("Problem?"));
		assertEquals("AlarmListActivity", opened.get("alarm"));
		assertEquals("dialog", opened.get("surprise"));
	}

	// Sends DOWN and then UP 50 ms later at one point of the GL surface, rendering a frame in
	// between. It only returns once a popup shows, so it fits just the more button.
	private void tap(float x, float y) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		View surface = screen.app.getView().surfaceView;
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		screen.frame();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		screen.frameUntil(() -> menu() != null);
	}

	// Robolectric keeps the latest popup even after it is dismissed, so only a showing popup
	// counts, and null means that the menu is closed.
	private PopupWindow menu() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	// The dialog already reported, so that a later click that opens nothing does not report the
	// same dialog again.
	private Dialog lastDialog;

	/** The screen that the last tap opened: an activity, a VIEW intent or a dialog. */
	private String whatOpened() throws InterruptedException {
		screen.frame();
		screen.frame();
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		// A chooser wraps the real intent in EXTRA_INTENT, and the wrapped intent is the one that
		// gets reported.
		if (intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		// Explicit intents report the simple class name: the regex strips everything up to the
		// last dot, so a name ending in .SettingsActivity gives SettingsActivity.
		if (intent != null && intent.getComponent() != null) return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
		// Implicit intents report the action and the data, so the rate entry gives the VIEW action
		// followed by the market URI.
		if (intent != null) return intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With no new, showing dialog the click opened nothing, and null goes into the map.
		if (dialog == null || dialog == lastDialog || !dialog.isShowing()) return null;
		lastDialog = dialog;
		// Dismissed before returning, so the next entry's click starts from the main screen.
		dialog.dismiss();
		// An alert dialog with a non-empty title reports that title, as the share choice does; any
		// other dialog reports just dialog.
		if (dialog == ShadowAlertDialog.getLatestAlertDialog() && shadowOf((android.app.AlertDialog) dialog).getTitle() != null
				&& shadowOf((android.app.AlertDialog) dialog).getTitle().length() > 0) {
			return "dialog: " + shadowOf((android.app.AlertDialog) dialog).getTitle();
		}
		return "dialog";
	}
}
