/*
 * Runs the TV launcher on a television configuration with GL on the main looper, drives its
 * renderer by hand, and switches place with the remote. The test waits through three levels of
 * content fragment for the app screen. It then creates the surface at 1920 by 1080 and draws
 * frames until content is ready. press sends each key down and up through the view root and then
 * runs frames; frameUntil idles and draws until a condition holds or 20 seconds pass.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.gl.GlRenderer;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.app.R;

/**
 * The TV launcher shows the home place's landscape; on the remote, left opens the location
 * list, down and select pick the next place, and the screen shows that place, with the remote's
 * keys back on the landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class, qualifiers = "w960dp-h540dp-land-television")
public class TvActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void remoteSwitchesToTheNextPlace() throws Exception {
		TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().windowFocusChanged(true).get();
		// Each level of fragment appears later, so all three must be non-null before the app
		// screen is read.
		TestHost.idleUntil(() -> activity.getContentFragment() != null && activity.getContentFragment().getContentFragment() != null
				&& activity.getContentFragment().getContentFragment().getAppScreen() != null);
		TvAppHost app = activity.getContentFragment().getContentFragment().getAppScreen();
		GlRenderer renderer = app.getView().surfaceView.renderer;
		// The renderer is called directly; these two surface calls must come before onDrawFrame.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1920, 1080);
		frameUntil(renderer, () -> app.isContentPrepared());
		assertEquals("London", app.getModel().getLocation().getInfo().getName());
		View decor = activity.getWindow().getDecorView();
		// Focus starts on the GL surface, which is where the remote's keys go.
		assertSame(app.getView().surfaceView, decor.findFocus());

		press(activity, renderer, KeyEvent.KEYCODE_DPAD_LEFT);
		press(activity, renderer, KeyEvent.KEYCODE_DPAD_DOWN);
		// The name on the row that has focus after moving down, read before selecting it.
		String next = ((TextView) decor.findFocus().findViewById(R.id.location_label)).getText().toString();
		press(activity, renderer, KeyEvent.KEYCODE_DPAD_CENTER);
		// Waits for both the new place's name and its current weather, since the name can change
		// before the weather has loaded.
		frameUntil(renderer, () -> next.equals(app.getModel().getLocation().getInfo().getName()) && app.getModel().getLocation().weather.current.weather.have);
		assertNotEquals("London", next);
		assertEquals(next, app.getModel().getLocation().getInfo().getName());
		assertTrue(app.getModel().getLocation().weather.current.weather.have);
		assertSame(app.getView().surfaceView, decor.findFocus());
	}

	/**
	 * A key of the remote, through the window's input queue as Android delivers it.
	 */
	private static void press(TvActivity activity, GlRenderer renderer, int keyCode) {
		// Dispatching through ViewRootImpl sends the keys down the same path as real input, focus
		// handling included.
		android.view.ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		long now = SystemClock.uptimeMillis();
		root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		root.dispatchInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
		// About a second of looper time, in 20 steps of 50 ms with a frame each, so work the key
		// starts can move on.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			renderer.onDrawFrame(null);
		}
	}

	private static void frameUntil(GlRenderer renderer, BooleanSupplier done) throws InterruptedException {
		// Gives up after 20 seconds of wall time without failing; the caller's assertions then
		// report the timeout.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			renderer.onDrawFrame(null);
			// The short sleep lets work on other threads progress between frames.
			Thread.sleep(10);
		}
	}
}
