/*
 * Builds a TimeBar on an 800 by 200 test stage with the clock pinned to NOW and checks four
 * things: how it maps between time and x in both directions, dragging, the live weather icon
 * across a second layout, and how a forecast temperature range shifts to local time. setUp pins
 * the clock before it creates the location, moment and bar, so every "now" the bar computes starts
 * from NOW. tearDown unpins the clock so later tests run on real time again.
 */
package yo.lib.gl.ui.timeBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.gl.control.EventRouter;
import rs.lib.gl.control.HighlightSkin;
import rs.lib.stage.text.TextFormat;
import rs.lib.time.DateUtil;

import yo.lib.gl.ui.UiTestStage;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.TemperaturePointRange;

/**
 * The time bar maps a time to its x and back, today squeezed into the rest of the day, another
 * day spread over the bar; dragging it moves the time to the time under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeBarTest {
	private static final long HOUR = 3600000L;
	/**
	 * The test times below are whole hours added to NOW. HOUR is 3 600 000 ms, so DAY is 86 400
	 * 000 ms.
	 */
	private static final long DAY = 24 * HOUR;
	/** 2024-06-01 04:00 UTC; the bar's time zone is UTC */
	private static final long NOW = 1717214400000L;

	private UiTestStage ui;
	private TimeBar bar;

	@Before
	public void setUp() throws Exception {
		DateUtil.setFixedTime(NOW);
		ui = new UiTestStage(800, 200);
		// For every TimeBar the theme styles, this handler sets highlight skins for today,
		// tomorrow and the separator, and a 12 px sans-serif font for the time and temperature
		// labels.
		ui.theme.addHandler(new EventRouter.Handler() {
			@Override
			public void handle(rs.lib.gl.control.Control c) {
				TimeBar timeBar = (TimeBar) c;
				timeBar.setTodaySkin(new HighlightSkin());
				timeBar.setTomorrowSkin(new HighlightSkin());
				timeBar.setSeparatorSkin(new HighlightSkin());
				timeBar.getTimeLayer().fontStyle = new TextFormat("sans-serif", 12);
				timeBar.getTemperatureLayer().fontStyle = new TextFormat("sans-serif", 12);
			}
		}, TimeBar.class, null);
		LocationManager locationManager = new LocationManager();
		locationManager.start();
		Location location = new Location(locationManager, "test");
		bar = new TimeBar(location, new MomentModel(location, "test"));
		// A margin of 50 on a width of 800 leaves 700 px of timeline, from x 50 to 750. Every
		// expected x below is built from these two numbers.
		bar.sideMargin = 50;
		bar.setSize(800, 100);
		ui.stage.addChild(bar);
		// One frame lays the bar out at its real size before the mapping methods are asked
		// anything.
		ui.frame();
	}

	@After
	public void tearDown() {
		ui.dispose();
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
	}

	@Test
	public void timeMapsToXAndBack() {
		// live at 04:00: the 20 hours left of today fill the 700 px between the margins
		assertEquals(50, bar.getXForTime(NOW), 0.5f);
		// Ten of the twenty remaining hours is half of 700, which is 350. So NOW plus 10 hours
		// sits at x 400, within half a pixel.
		assertEquals(50 + 700 * 10 / 20f, bar.getXForTime(NOW + 10 * HOUR), 0.5f);
		// x takes the values 60, 157, 254 … 739, all between the margins. Each one must survive
		// time and back to within 1 px.
		for (float x = 60; x < 750; x += 97) {
			assertEquals(x, bar.getXForTime(bar.getTimeForX(x)), 1);
		}
		// late in the day at least 15 hours are shown; the x of a time still maps back to it
		DateUtil.setFixedTime(NOW + 14 * HOUR);
		// The clock moves to NOW plus 14 hours. resetDayStart makes the moment take that new now,
		// leaving 6 hours of today before the 15-hour minimum the comment above speaks of.
		bar.getMoment().resetDayStart();
		for (long t = NOW + 14 * HOUR; t < NOW + 20 * HOUR; t += HOUR) {
			// The allowed error is one minute, because a time that goes through a float x comes
			// back rounded.
			assertEquals(t, bar.getTimeForX(bar.getXForTime(t)), 60000);
		}
		// another day is spread over the whole bar: its noon is in the middle
		bar.getMoment().setLocalTimeMs(NOW + DAY);
		long dayStart = DateUtil.dayStart(NOW + DAY);
		// Noon is half the day, so it sits at 50 + 350 = 400.
		assertEquals(400, bar.getXForTime(dayStart + 12 * HOUR), 0.5f);
		// x 225 is 50 + 175, a quarter of the 700 px, so it maps to six hours after the day
		// starts.
		assertEquals(dayStart + 6 * HOUR, bar.getTimeForX(50 + 700 / 4f), 60000);
	}

	@Test
	public void draggingMovesTheTimeToTheTimeUnderTheFinger() {
		// The drag is tested on a whole-day bar, where the time under the finger does not depend
		// on how many hours are left today.
		bar.getMoment().setLocalTimeMs(NOW + DAY);
		ui.frame();
		ui.touch(MotionEvent.ACTION_DOWN, 400, 50);
		// The small first move comes before the large one. The assertion only checks the time
		// after the move to 520.
		ui.touch(MotionEvent.ACTION_MOVE, 410, 50);
		ui.touch(MotionEvent.ACTION_MOVE, 520, 50);
		// While the finger is still down, the moment already holds the time under x 520, to within
		// a minute.
		assertEquals(bar.getTimeForX(520), bar.getMoment().getLocalTimeMs(), 60000);
		ui.touch(MotionEvent.ACTION_UP, 520, 50);
		// dragged back before now, the bar goes live
		ui.touch(MotionEvent.ACTION_DOWN, 400, 50);
		ui.touch(MotionEvent.ACTION_MOVE, 390, 50);
		// x -2000 is far left of the bar, which is a time before now. The bar then has to fall
		// back to live.
		ui.touch(MotionEvent.ACTION_MOVE, -2000, 50);
		ui.touch(MotionEvent.ACTION_UP, -2000, 50);
		assertEquals(true, bar.getMoment().isLive());
	}

	@Test
	public void liveWeatherIconStaysShownAfterAnotherLayout() {
		WeatherLayer layer = bar.getWeatherLayer();
		assertTrue("live icon shown", layer.getChildByName("icon_live").isVisible());
		// invalidateAll and another frame force a complete new layout. The icon named icon_live
		// must still be visible afterwards.
		bar.invalidateAll();
		ui.frame();
		assertTrue("live icon shown again", layer.getChildByName("icon_live").isVisible());
	}

	@Test
	public void forecastMinAndMaxTimesBothMoveToLocalTime() {
		TemperaturePointRange range = new TemperaturePointRange(null, null);
		// expand2 adds a point of a time and a value. 10 at NOW becomes the minimum, and 20 an
		// hour later becomes the maximum.
		range.expand2(NOW, 10);
		range.expand2(NOW + HOUR, 20);
		// the maximum an hour after the minimum, an hour east of GMT
		range.toLocalTime(1);
		assertEquals(NOW + HOUR, range.min.time);
		assertEquals(NOW + 2 * HOUR, range.max.time);
	}
}
