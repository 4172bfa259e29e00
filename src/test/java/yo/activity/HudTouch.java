/*
 * Test helpers that reach the HUD the way a finger does. A tap is aimed at a control's centre in
 * global stage coordinates and sent to the GL surface view as a down and an up MotionEvent, each
 * followed by two MainScreen frames. The menu helpers build on this: they tap the "more" button,
 * wait for the latest popup window, search its list rows by title, or a dialog's rows by
 * DummyAdapter value, and click the match through performItemClick.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import rs.lib.display.Point2;
import rs.lib.gl.control.Control;
import yo.app.R;
import yo.host.TestHost;
import yo.host.ui.DummyAdapter;

/**
 * Touches on the main screen as Android delivers them: a finger down and up on the GL surface
 * at a HUD control's place, and taps on the rows of the overflow menu the "more" button opens.
 */
public class HudTouch {

	public static void tap(MainScreen screen, Control target) {
		// Takes the centre in the control's own coordinates, e.g. width 120 and height 40 give
		// (60, 20), and maps it to the stage with localToGlobal.
		tapAt(screen, target.localToGlobal(new Point2(target.getWidth() / 2, target.getHeight() / 2)));
	}

	public static void tapAt(MainScreen screen, Point2 p) {
		touch(screen, MotionEvent.ACTION_DOWN, p.getX(), p.getY());
		touch(screen, MotionEvent.ACTION_UP, p.getX(), p.getY());
	}

	public static void touch(MainScreen screen, int action, float x, float y) {
		// Each event gets the current uptime as both its down time and its event time, unlike
		// MainScreen.touch, which keeps a running clock.
		long t = SystemClock.uptimeMillis();
		View surface = screen.app.getView().surfaceView;
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		// Runs two frames, each idling the main looper and then drawing, so work posted during the
		// first frame is also handled.
		screen.frame();
		screen.frame();
	}

	/**
	 * Taps the HUD's "more" button: the overflow menu opens.
	 */
	public static PopupWindow openOverflowMenu(MainScreen screen) throws InterruptedException {
		tap(screen, screen.app.getView().hud.getMenu().getHudRoot().moreButton);
		// The popup appears only after work on the main looper has run, so it is waited for rather
		// than read at once.
		TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("the overflow menu opens", popup);
		return popup;
	}

	/**
	 * Taps the HUD's "more" button and then the overflow menu's row with this title.
	 */
	public static void chooseMenuItem(MainScreen screen, String title) throws InterruptedException {
		PopupWindow popup = openOverflowMenu(screen);
		ListView list = popup.getContentView().findViewById(R.id.overflow_menu_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built fresh from the adapter rather than taken from the list's children, so
			// rows off screen are found too. Rows with no title view are skipped.
			View row = adapter.getView(i, null, list);
			TextView label = row.findViewById(R.id.title);
			if (label != null && title.contentEquals(label.getText())) {
				list.performItemClick(row, i, adapter.getItemId(i));
				// A frame after the click lets the chosen action run on the main looper and in the
				// renderer.
				screen.frame();
				return;
			}
		}
		// Reached only when no row's title matched.
		throw new AssertionError("no menu row " + title);
	}

	/**
	 * Taps the row of a plain list dialog (DummyAdapter) whose item has this value.
	 */
	public static void chooseListItem(ListView list, String value) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every item is cast to DummyAdapter.Item, so a list with another item type fails with
			// a ClassCastException.
			if (value.equals(((DummyAdapter.Item) adapter.getItem(i)).value)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no list row " + value);
	}
}
