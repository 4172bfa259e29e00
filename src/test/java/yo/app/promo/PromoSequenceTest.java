/*
 * Drives the main screen through the overflow menu's video-capture item and checks the moment
 * model while frames run. It first waits for the clock to jump to the promo's year, then checks
 * the date and an early hour, then waits for the weather temperature, and then waits for the clock
 * to pass hour 18. The debug and video-capture flags are set before the host loads and the screen
 * opens. tearDown clears any fixed time left on DateUtil so later tests read the real clock.
 */
package yo.app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import yo.host.ui.NoWallpaperImage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.DebugLog;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.util3.DebugFlags;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.weather.model.MomentWeather;

/**
 * In the developers' video-capture mode the overflow menu's "Video capture" plays the promo
 * sequence on the main screen: the scene jumps to the promo's morning (15 April 2017, 4:00) with
 * its recorded weather, and its day runs on to the evening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class PromoSequenceTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
		// Resetting DateUtil to INVALID_TIME keeps a fixed clock from leaking into the next test
		// in this JVM.
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
	}

	@Test
	public void videoCapturePlaysThePromoDay() throws Exception {
		DebugFlags.debugMode = true;
		DebugLog.videoCaptureMode = true;
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		// The conditions below poll this same Moment object, and they read its local time anew on
		// each frame.
		Moment moment = screen.app.getModel().getMomentModel().moment;

		HudTouch.chooseMenuItem(screen, "Video capture");
		// The test waits for the year first, so the jump has happened before the date and hour are
		// checked.
		screen.frameUntil(() -> DateUtil.yearOf(moment.getLocalTimeMs()) == 2017);
		// substring(0, 10) keeps only the date part of the formatted time, so the exact minute the
		// frames reached does not matter.
		assertEquals("2017-04-15", DateUtil.formatDate(moment.getLocalTimeMs()).substring(0, 10));
		assertTrue("the promo starts at dawn", DateUtil.hourOf(moment.getLocalTimeMs()) < 6);
		// the scene shows the promo's recorded weather (0.5°, overcast), not the place's live one
		MomentWeather weather = screen.app.getModel().getMomentModel().weather;
		screen.frameUntil(() -> weather.temperature.value == 0.5f);
		assertEquals(0.5f, weather.temperature.value, 0.001f);
		// frameUntil keeps rendering, so the promo's day keeps running; if hour 18 is never
		// reached, the assertion below reports the time it got to.
		screen.frameUntil(() -> DateUtil.hourOf(moment.getLocalTimeMs()) >= 18);
		assertTrue("the promo's day runs to the evening, " + DateUtil.formatDate(moment.getLocalTimeMs()), DateUtil.hourOf(moment.getLocalTimeMs()) >= 18);
	}
}
