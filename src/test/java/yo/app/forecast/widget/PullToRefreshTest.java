/*
 * Counts weather loads by listening to onNewTask of the location's current weather, then drags
 * straight down from a fixed point on the landscape and waits until at least one load has started.
 */
package yo.app.forecast.widget;

import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * Pulling the sun down on the landscape reloads the place's weather from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class PullToRefreshTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void pullingTheSunDownReloadsTheWeather() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		AtomicInteger loads = new AtomicInteger();
		// The listener is added after the screen opens, so loads started before this line are not
		// counted.
		screen.app.getModel().getLocation().weather.current.onNewTask.add(e -> loads.incrementAndGet());

		// Fixed screen coordinates where the drag starts; it then goes 200 px down in ten 20 px
		// steps.
		float x = 540;
		float y = 1300;
		screen.touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 10; i++) screen.touch(MotionEvent.ACTION_MOVE, x, y + 20 * i);
		screen.touch(MotionEvent.ACTION_UP, x, y + 200);
		screen.frameUntil(() -> loads.get() > 0);
		assertTrue("a weather load started", loads.get() > 0);
	}
}
