package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.app.model.LocationHolder;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;
import rs.lib.time.DateUtil;
import yo.lib.model.repository.Options;
import yo.lib.model.server.YoServer;

/**
 * J1: the app starts as Android starts it (its Application, then the launcher activity), loads the
 * host against the local server, and the main screen shows the home place's weather. The start
 * command of the README runs this test: it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class MainActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start(LocalServer.defaultDataDir());
		// the app's own server setting points it at the local server
		JSONObject options = new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl()));
		try (FileOutputStream out = new FileOutputStream(Options.getFile())) {
			out.write(options.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void opensOnTheHomePlaceWithItsWeather() throws Exception {
		YoHost host = YoHost.getInstance();
		idleUntil(() -> host.requestLoadTask().isFinished());
		assertEquals(server.getUrl(), YoServer.geti().getServerUrl());
		JSONObject place = new JSONObject().put("id", "2643743").put("name", "London").put("path", "2635167/6269131/2643743")
				.put("latitude", 51.50853).put("longitude", -0.12574).put("e_time_zone", "00:00");
		LocationInfoCollection.geti().put(new LocationInfo(new ServerLocationInfo(place)));
		host.getModel().getLocationManager().setFixedHomeId("gn:2643743");

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment);
		MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(fragment);
		LocationHolder model = fragment.getMainController().getModel();
		MomentModel moment = model.getMomentModel();
		MomentWeather weather = model.getLocation().weather.current.weather;
		idleUntil(() -> weather.have);
		System.out.println("Main screen: place=" + model.getLocation().getInfo().getName()
				+ ", time=" + DateUtil.formatDate(moment.moment.getLocalTimeMs())
				+ ", temperature=" + weather.temperature.getValue()
				+ ", weather=" + weather.sky.description.getValue()
				+ ", landscape=" + model.getLocation().getInfo().getLandscapeId());
		assertEquals("London", model.getLocation().getInfo().getName());
		assertTrue(weather.have);
		assertTrue(!Float.isNaN(weather.temperature.getValue()));
	}
}
