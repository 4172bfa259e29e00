/*
 * Builds two-finger MotionEvents by hand and sends them to the GL surface to spread a pinch apart.
 * The test checks that the landscape view's transform scale grew, and that tapping the bottom
 * bar's button brings the scale back to where it started. pinch keeps both pointers on one
 * vertical line and moves the shared event time on by 30 ms per call, so calls must follow gesture
 * order: DOWN, POINTER_DOWN, moves, POINTER_UP, UP.
 */
package yo.app.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * Pinching the landscape zooms it and brings out "Restore view", which puts the landscape
 * back as it was.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class RestoreViewTest {
	private LocalServer server;
	/**
	 * Event time shared across pinch calls; it starts at zero and only grows.
	 */
	private long time;

	@After
	public void tearDown() {
		server.stop();
	}

	private void pinch(MainScreen screen, int action, float spread) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 540;
			// The fingers sit spread px above and below y 1300, so a spread of 100 puts them 200
			// px apart and 400 puts them 800 px apart.
			coords[i].y = 1300 + (i == 0 ? -spread : spread);
		}
		// DOWN and the final UP carry one pointer and every other action carries both; the arrays
		// always hold two, and count limits how many the event takes.
		int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
		time += 30;
		MotionEvent e = MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		screen.app.getView().surfaceView.dispatchTouchEvent(e);
		screen.frame();
	}

	@Test
	public void aPinchZoomsAndRestoreViewPutsItBack() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		LandscapeView view = screen.app.getView().hud.stage.getLandscape().getView();
		float scale = view.getTransform().scale;

		pinch(screen, MotionEvent.ACTION_DOWN, 100);
		// Pointer index 1 is packed into the action's pointer-index bits, marking the second
		// finger as the one going down.
		pinch(screen, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
		for (int i = 1; i <= 10; i++) pinch(screen, MotionEvent.ACTION_MOVE, 100 + 30 * i);
		// The second finger lifts first, then UP ends the gesture with the first finger.
		pinch(screen, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400);
		pinch(screen, MotionEvent.ACTION_UP, 400);
		screen.frameUntil(() -> view.getTransform().scale > scale);
		assertTrue("zoomed in", view.getTransform().scale > scale);

		rs.lib.gl.control.SkinnedButton restore = screen.app.getView().hud.bottomBar.getView();
		screen.frameUntil(restore::isVisible);
		assertTrue("Restore view shows", restore.isVisible());
		screen.tap(restore);
		// The wait needs the exact original scale back, and the assertion then compares it within
		// 0.001.
		screen.frameUntil(() -> view.getTransform().scale == scale);
		assertEquals(scale, view.getTransform().scale, 0.001f);
	}
}
