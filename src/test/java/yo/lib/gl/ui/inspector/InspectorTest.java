/*
 * Checks the classic inspector's texts against a local weather server and a Paris location. setUp
 * starts a UiTestStage and a LocalServer, points the YoServer singleton at the server, registers
 * Paris and resets the unit system. The main test waits for the location, feeds its moment model a
 * weather JSON, attaches the inspector, and reads its texts before and after switching units. A
 * second test checks that a TextField keeps the colour it is set to.
 */
package yo.lib.gl.ui.inspector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;
import rs.lib.stage.text.TextFormat;
import rs.lib.texture.text.TextField;
import rs.lib.units.WeatherPrefs;

import yo.lib.gl.ui.UiTestStage;
import yo.lib.gl.ui.inspector.classic.ClassicInspector;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.server.YoServer;

/**
 * The inspector shows the weather of its moment in the unit system the user chose, and shows it
 * anew when the choice changes.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectorTest {
	private UiTestStage ui;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		ui = new UiTestStage(800, 600);
		server = LocalServer.start(LocalServer.defaultDataDir());
		// YoServer is a process-wide singleton, so it is created only once and then pointed at
		// each new server's URL.
		if (YoServer.geti() == null) YoServer.instantiate(server.getUrl());
		YoServer.geti().setServerUrl(server.getUrl());
		JSONObject place = new JSONObject().put("id", "2988507").put("name", "Paris").put("path", "3017382/3012874/2988507")
				.put("latitude", 48.85341).put("longitude", 2.3488).put("e_time_zone", "00:00");
		// Paris is registered only when missing, under the same key that select uses in the test.
		if (LocationInfoCollection.geti().get("gn:2988507") == null) {
			LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(place)));
		}
		// WeatherPrefs is shared across tests, so the unit system is reset to metric here and
		// again in tearDown.
		WeatherPrefs.getInstance().setUnitSystem("metric");
	}

	@After
	public void tearDown() {
		WeatherPrefs.getInstance().setUnitSystem("metric");
		ui.dispose();
		server.stop();
	}

	@Test
	public void showsTheMomentsWeatherInTheChosenUnits() throws Exception {
		LocationManager locationManager = new LocationManager();
		locationManager.start();
		Location location = new Location(locationManager, "test");
		location.select("gn:2988507");
		long end = System.currentTimeMillis() + 5000;
		// Waits up to five seconds, running main-looper work, until the location has its info.
		while (location.getInfo() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		MomentModel momentModel = new MomentModel(location, "test");
		// The model is invalidated and applied first. The weather JSON read into it afterwards is
		// what the inspector's texts are expected to show.
		momentModel.invalidateAll();
		momentModel.apply();
		momentModel.weather.readJson(new JSONObject("{\"temperature\":{\"value\":20},\"pressure\":{\"value\":1013,\"sea\":1013},"
				+ "\"wind\":{\"speed\":{\"value\":10},\"direction\":{\"value\":90}},\"sky\":{\"clouds\":{\"value\":\"overcast\"},\"description\":{\"value\":\"Overcast\"}}}"));

		ClassicInspector inspector = new ClassicInspector(momentModel);
		TextFormat font = new TextFormat("sans-serif", 14);
		inspector.fontStyle = font;
		inspector.smallFontStyle = font;
		inspector.temperatureFontStyle = font;
		inspector.setWidth(600);
		ui.stage.addChild(inspector);
		ui.frame();
		// The texts are joined with "|" so that a failed check prints all of them. 20 °C shows as
		// 20°, a wind of 10 as 36 km/h (10 m/s × 3.6), and the pressure as 1013 mbar.
		String texts = String.join("|", UiTestStage.texts(inspector));
		assertTrue(texts, texts.contains("20°"));
		assertTrue(texts, texts.contains("36 km/h"));
		assertTrue(texts, texts.contains("1013 mbar"));

		// The switch to US units needs only a new frame. 20 °C gives 20 × 9/5 + 32 = 68°, 10 m/s
		// is about 22.4 mph and is shown as 22, and 1013 mbar × 0.02953 gives 29.91 inHg.
		WeatherPrefs.getInstance().setUnitSystem("us");
		ui.frame();
		texts = String.join("|", UiTestStage.texts(inspector));
		assertTrue(texts, texts.contains("68°"));
		assertTrue(texts, texts.contains("22 mph"));
		assertTrue(texts, texts.contains("29.91 inHg"));
	}

	/**
	 * The inspector's texts take the theme's text colour through setColor; the glyphs get it, not
	 * the white a text starts with.
	 */
	@Test
	public void aTextTakesTheColorItIsGiven() {
		TextField text = new TextField(new TextFormat("sans-serif", 14));
		text.setText("20°");
		text.setColor(0x336699);
		assertEquals(0x336699, text.getColor());
	}
}
