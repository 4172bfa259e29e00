/*
 * Starts in live time, drags the HUD's time bar to the right from the x of the current time, and
 * waits until the side menu's button shows. The test then checks that the moment is no longer live
 * and lies later than before, taps that button, and waits for live time again.
 */
package yo.app.forecast.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.display.Point2;
import rs.lib.time.Moment;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.ui.timeBar.TimeBar;

/**
 * Dragging the time bar of the main screen shows a later time and brings out the LIVE button;
 * the LIVE button goes back to now.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class TimeScrubTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void dragOnTheTimeBarShowsTheForecastAndLiveGoesBack() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		AbstractHudScreen hud = screen.app.getView().hud;
		Moment moment = screen.app.getModel().getMomentModel().moment;
		assertTrue(moment.isLive());
		long now = moment.getLocalTimeMs();

		TimeBar bar = hud.getHeader().getTimeBar();
		// from now on the bar (late in the day today is a sliver at its right end)
		Point2 p = bar.localToGlobal(new Point2(bar.getXForTime(now), bar.getHeight() / 2));
		screen.touch(MotionEvent.ACTION_DOWN, p.getX(), p.getY());
		// Ten moves of 40 px, 400 px in total, all to the right.
		for (int i = 1; i <= 10; i++) screen.touch(MotionEvent.ACTION_MOVE, p.getX() + 40 * i, p.getY());
		screen.touch(MotionEvent.ACTION_UP, p.getX() + 400, p.getY());
		// The side menu's button shows once time has left live; it is the button the test taps
		// below to go back.
		screen.frameUntil(() -> hud.getSideMenu().getButton().isVisible());

		assertFalse(moment.isLive());
		assertTrue("the bar went forward in time", moment.getLocalTimeMs() > now);
		screen.tap(hud.getSideMenu().getButton());
		screen.frameUntil(moment::isLive);
		assertTrue(moment.isLive());
	}
}
