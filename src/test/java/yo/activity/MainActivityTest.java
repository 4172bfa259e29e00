/*
 * Loads the host before each test, opens the main screen and waits for the current weather. It
 * prints the place, local time, temperature, sky description and landscape id as one line. It
 * checks for London with a numeric temperature and runs frames until the header reads London. Then
 * it closes the screen, opens a new one in the same process, and checks the header again.
 * headerText is shared with other tests and returns the text of the header button's first visible
 * TextField child.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.display.DisplayObject;
import rs.lib.texture.text.TextField;
import yo.app.forecast.widget.HeaderLocationButton;
import yo.app.model.LocationHolder;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import rs.lib.time.DateUtil;
import yo.lib.model.server.YoServer;

/**
 * The app starts as Android starts it (its Application, then the launcher activity), loads the
 * host against the local server, and the main screen shows the home place's weather and, in its
 * header, its name; closed and opened again in the same process, it shows them again. The start
 * command of the README runs this test: it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class MainActivityTest {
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
	public void opensOnTheHomePlaceWithItsWeather() throws Exception {
		// Confirms that the app's server is the local one TestHost started, so all data below
		// comes from it.
		assertEquals(server.getUrl(), YoServer.geti().getServerUrl());
		MainScreen screen = MainScreen.open();
		LocationHolder model = screen.app.getModel();
		MomentModel moment = model.getMomentModel();
		MomentWeather weather = model.getLocation().weather.current.weather;
		// idleUntil polls the current weather's have flag until it turns true.
		TestHost.idleUntil(() -> weather.have);
		// The line is printed after the wait so every value in it has been filled in.
		System.out.println("Main screen: place=" + model.getLocation().getInfo().getName()
				+ ", time=" + DateUtil.formatDate(moment.moment.getLocalTimeMs())
				+ ", temperature=" + weather.temperature.getValue()
				+ ", weather=" + weather.sky.description.getValue()
				+ ", landscape=" + screen.app.getView().hud.stage.getLandscape().info.getId());
		assertEquals("London", model.getLocation().getInfo().getName());
		assertTrue(weather.have);
		// The temperature must be a number, not NaN.
		assertTrue(!Float.isNaN(weather.temperature.getValue()));

		// the header names the place
		screen.frameUntil(() -> "London".equals(headerText(screen)));
		assertEquals("London", headerText(screen));

		// closed (Back, rotation, the system) and opened again in the same process
		screen.close();
		MainScreen again = MainScreen.open();
		again.frameUntil(() -> "London".equals(headerText(again)));
		assertEquals("London", headerText(again));
	}

	/**
	 * The text that the header's location button shows.
	 */
	static String headerText(MainScreen screen) {
		HeaderLocationButton header = screen.app.getView().hud.getMenu().getAlarmComponent().getButton();
		for (DisplayObject child : header.getChildren()) {
			// Only visible text fields count, and the first visible one in child order is
			// returned.
			if (child instanceof TextField && child.isVisible()) return ((TextField) child).getText();
		}
		// Returns null when no text field is visible, which the frameUntil callers treat as not
		// done yet.
		return null;
	}
}
