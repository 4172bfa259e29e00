/*
 * Starts a real load of home's current weather and reads the outcome from Robolectric's captured
 * log, since the data layer call leaves no other trace here. The wait ends once a single log
 * message names both the wear URI and the unavailable-API answer. After that, a putWeather message
 * must start with TestHost.LONDON as homeId, showing the sync was given home's id.
 */
package yo.host.wear;

import static org.junit.Assert.assertTrue;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.weather.WeatherLoadTask;

/**
 * When home's weather comes from the server, WeatherResponseMonitor hands it to the host's
 * WearWeatherSync, which puts it as a data item "/home/weather/current" on the Wearable data layer
 * (play-services-wearable). Robolectric has no Play services, so the data layer answers that the
 * Wearable API is not available on this device, as a phone without them does; the item's way up
 * to that answer is what the log shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class WearWeatherSyncTest {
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
	public void putsHomeWeatherOnTheDataLayer() throws Exception {
		WeatherLoadTask task = new WeatherLoadTask(YoHost.getInstance().getModel().getLocationManager().createWeatherRequest("#home", "current"));
		task.start();
		// Both parts must be in the same message, which ties the URI and the answer to one put
		// attempt.
		Predicate<String> answer = m -> m.contains("uri=wear:/home/weather/current") && m.contains("Wearable.API is not available");
		TestHost.idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(l -> answer.test(l.msg)));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("putWeather(), homeId=" + TestHost.LONDON)));
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> answer.test(l.msg)));
	}
}
