/*
 * Opens the main screen as a returning user and works with the HUD's forecast panel. The test
 * collects DayTile objects from the panel's display tree, taps the second one and checks that the
 * moment leaves live time for the next local day. It then drags upward from the middle of the time
 * bar and waits for the HUD's draggable main view to settle above the top and report closed. The
 * server is started inside the test, and tearDown stops it.
 */
package yo.app.forecast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.GeneralOptions;
import yo.lib.gl.ui.forecastPanel.DayTile;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;
import yo.lib.gl.ui.timeBar.TimeBar;

/**
 * The forecast panel shows the days of the place's forecast; tapping tomorrow shows tomorrow;
 * swiping the HUD up by the time bar closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class ForecastPanelTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Depth-first: a DayTile is collected and not searched into, and any other container is
	 * searched, so the tiles come back in display order.
	 */
	private static List<DayTile> tiles(DisplayObjectContainer container) {
		List<DayTile> result = new ArrayList<>();
		for (DisplayObject child : container.getChildren()) {
			if (child instanceof DayTile) result.add((DayTile) child);
			else if (child instanceof DisplayObjectContainer) result.addAll(tiles((DisplayObjectContainer) child));
		}
		return result;
	}

	@Test
	public void tomorrowsTileShowsTomorrowAndTheHudSwipesAway() throws Exception {
		server = TestHost.load();
		// a returning user: the time swipe tutorial is done, the HUD may be swiped
		GeneralOptions.setTutorialComplete(true);
		MainScreen screen = MainScreen.open();
		AbstractHudScreen hud = screen.app.getView().hud;
		ForecastPanel panel = hud.getOverlay().getPanel();
		// More than two tiles makes sure that days.get(1) exists.
		screen.frameUntil(() -> tiles(panel).size() > 2);
		List<DayTile> days = tiles(panel);
		assertTrue("forecast days shown: " + days.size(), days.size() > 2);

		Moment moment = screen.app.getModel().getMomentModel().moment;
		long today = DateUtil.dayStart(moment.getLocalTimeMs());
		screen.tap(days.get(1));
		screen.frameUntil(() -> !moment.isLive());
		// Both sides go through dayStart, so the check compares days and not times: tomorrow's
		// start is today's plus 86400000 ms, which is 24 × 60 × 60 × 1000.
		assertEquals(today + 86400000L, DateUtil.dayStart(moment.getLocalTimeMs()));

		DraggablePanel mainView = hud.getMainView();
		assertTrue(mainView.isOpen());
		TimeBar bar = hud.getHeader().getTimeBar();
		Point2 p = bar.localToGlobal(new Point2(bar.getWidth() / 2, bar.getHeight() / 2));
		screen.touch(MotionEvent.ACTION_DOWN, p.getX(), p.getY());
		// Ten moves of 20 px make a 200 px upward drag, which the UP below ends at the same point.
		for (int i = 1; i <= 10; i++) screen.touch(MotionEvent.ACTION_MOVE, p.getX(), p.getY() - 20 * i);
		screen.touch(MotionEvent.ACTION_UP, p.getX(), p.getY() - 200);
		// Waiting for the animation to stop as well keeps isOpen from being read mid-slide.
		screen.frameUntil(() -> mainView.getY() < 0 && !mainView.isAnimating());
		assertFalse(mainView.isOpen());
	}
}
