/*
 * Loads current weather and forecasts for a London place from a local weather server through
 * WeatherLoadTask and checks the results in several ways: the parsed records against the server's
 * raw answer, records read back from cache files, server errors in the task and record, and the
 * two-hour expiry that makes the next load download again. Loads run on a background runner, so
 * load() polls the main looper until the task finishes. The finish event sets the downloaded flag,
 * which shows whether the server was asked. The tests share LocationInfoCollection and
 * WeatherManager, so places are added only once.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.SystemContext;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.time.DateUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheRecord;
import yo.lib.model.weather.model.CurrentWeatherRecord;
import yo.lib.model.weather.model.ForecastWeatherRecord;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Weather loads through the model against the local server: download, parse, cache, read back,
 * errors, and the expiry rule that makes an old record load again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WeatherLoadTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		SystemContext.initialize(RuntimeEnvironment.getApplication());
		// The task runner is registered with the test thread before any load starts.
		ControllerRegistry.register(SystemContext.getInstance().taskRunner, Thread.currentThread());
		server = LocalServer.start(LocalServer.defaultDataDir());
		// YoServer is shared: it is created once, then pointed at this test's server URL on every
		// run.
		if (YoServer.geti() == null) YoServer.instantiate(server.getUrl());
		YoServer.geti().setServerUrl(server.getUrl());
		putPlace("2643743", "London", 51.50853, -0.12574);
		// a place the server does not know: its answer is an error
		putPlace("999999", "Nowhere", 10, 10);
	}

	@After
	public void tearDown() {
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
		server.stop();
	}

	/**
	 * Returns early if the place is already in the shared collection. Otherwise it adds a node
	 * with coordinates and a 00:00 zone under a fixed country and region path.
	 */
	private static void putPlace(String id, String name, double lat, double lon) throws Exception {
		LocationInfoCollection collection = LocationInfoCollection.geti();
		if (collection.get("gn:" + id) != null) return;
		JSONObject node = new JSONObject().put("id", id).put("name", name).put("path", "2635167/6269131/" + id)
				.put("latitude", lat).put("longitude", lon).put("e_time_zone", "00:00");
		collection.put(new LocationInfo(new ServerLocationInfo(node)));
	}

	/**
	 * Runs a load; downloaded tells whether it went to the server (seen as WeatherResponseMonitor
	 * sees it, when the manager announces the finish).
	 */
	private WeatherLoadTask load(String locationId, String requestId) throws Exception {
		WeatherRequest request = new WeatherRequest(locationId, requestId);
		request.clientItem = "test";
		WeatherLoadTask task = new WeatherLoadTask(request);
		// The flag is reset before the task starts, so a value left from an earlier load cannot
		// pass a test.
		downloaded = false;
		// The event's target is the finished WeatherLoadTask. A non-null download task means the
		// load went to the server and not only to the cache.
		EventListener<Event> listener = e -> downloaded = ((WeatherLoadTask) ((AsyncTask2) e).getTargetTask()).getDownloadTask() != null;
		WeatherManager.geti().onWeatherTaskFinish.add(listener);
		task.start();
		waitFor(task::isFinished);
		// The listener is removed so listeners do not pile up on the shared manager over many
		// loads.
		WeatherManager.geti().onWeatherTaskFinish.remove(listener);
		return task;
	}

	private boolean downloaded;

	/**
	 * Polls for up to 15 s. Each round runs the callbacks posted to the main looper and sleeps 5
	 * ms so background work can move on. The final assertion turns a timeout into a test failure.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private JSONObject fetch(String requestId, String locationId) throws Exception {
		// Asks the same server directly for the raw JSON, which the parsed records are compared
		// against.
		URL url = new URL(server.getUrl() + "/cgi-bin/wimo/server/index.pl?request=" + requestId + "&location=" + locationId + "&output=json&format=2");
		try (InputStream in = url.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static WeatherCacheRecord record(String locationId, String requestId) {
		return WeatherManager.geti().getCache().getRecord(new WeatherRequest(locationId, requestId), false);
	}

	@Test
	public void currentAndForecastAreParsedCachedAndReadBack() throws Exception {
		WeatherLoadTask task = load("2643743", "current");
		assertNull(task.getError());
		// The record is taken from the manager's cache, which is where the load left it.
		CurrentWeatherRecord current = (CurrentWeatherRecord) record("2643743", "current");
		JSONObject served = fetch("current", "2643743").getJSONObject("weather");
		MomentWeather weather = current.weather;
		assertTrue(weather.have);
		assertEquals("metar", current.getProviderId());
		assertEquals("EGLL", weather.stationId);
		assertEquals(served.getJSONObject("temperature").getDouble("value"), weather.temperature.getValue(), 0.01);
		assertEquals(served.getJSONObject("sky").getJSONObject("clouds").getString("value"), weather.sky.clouds.getValue());
		assertEquals(served.getJSONObject("wind").getJSONObject("direction").getDouble("value"), weather.wind.direction.getValue(), 0.01);
		// The served update time string is parsed with parseDateAlt before it is compared with the
		// record's millisecond value.
		assertEquals(DateUtil.parseDateAlt(served.getJSONObject("updateTime").getString("value")), weather.updateTime.value);
		// Loading current weather also stores the reporting station on the location's server info.
		assertEquals("EGLL", LocationInfoCollection.geti().get("gn:2643743").getServerInfo().getStationInfo().getId());

		task = load("2643743", "forecast");
		assertNull(task.getError());
		ForecastWeatherRecord forecast = (ForecastWeatherRecord) record("2643743", "forecast");
		JSONArray servedIntervals = fetch("forecast", "2643743").getJSONObject("weather").getJSONObject("intervals").getJSONArray("interval");
		assertEquals(servedIntervals.length(), forecast.intervals.size());
		// The loop stops before the last interval. Each interval's end equals its next's start, so
		// the intervals join with no gaps.
		for (int i = 0; i < forecast.intervals.size() - 1; i++) {
			WeatherInterval interval = forecast.intervals.get(i);
			assertEquals(interval.next.getStart(), interval.getEnd());
			assertEquals(servedIntervals.getJSONObject(i).getJSONObject("temperature").getDouble("value"), interval.getWeather().temperature.getValue(), 0.01);
		}
		WeatherInterval last = forecast.intervals.get(forecast.intervals.size() - 1);
		// The last interval ends where the forecast ends.
		assertEquals(forecast.finish, last.getEnd());

		// the cache saves the records to files; a record read from its file has the same weather
		File file = new File(WeatherCache.getCacheDir(SystemContext.getInstance().getContext()), WeatherCache.createCacheFileName(current));
		// The cache writes its file after the load has finished, so the test waits until the file
		// exists.
		waitFor(file::isFile);
		// buildCacheRecord gives an empty record of the type that matches the request. readJson
		// then fills it from the saved file.
		CurrentWeatherRecord readBack = (CurrentWeatherRecord) WeatherRecordLoadTask.buildCacheRecord(new WeatherRequest("2643743", "current"));
		readBack.readJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		assertEquals(weather.temperature.getValue(), readBack.weather.temperature.getValue(), 0);
		assertEquals(weather.sky.clouds.getValue(), readBack.weather.sky.clouds.getValue());
		assertEquals(weather.wind.speed.getValue(), readBack.weather.wind.speed.getValue(), 0);
		assertEquals(current.getSuccessfulDownloadTime(), readBack.getSuccessfulDownloadTime());
	}

	@Test
	public void aServerErrorReachesTheCallerAndTheRecord() throws Exception {
		WeatherLoadTask task = load("999999", "current");
		assertNotNull(task.getError());
		assertTrue(task.getError().getInternalDetail().contains("Location not found"));
		// The error is kept in the cached record too, and that record counts as not loaded.
		WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(task.getRequest(), false);
		assertNotNull(record.getError());
		assertFalse(record.isWeatherLoaded());
	}

	@Test
	public void aFreshRecordIsServedFromTheCacheAndAnExpiredOneLoadsAgain() throws Exception {
		assertNull(load("2643743", "current").getError());
		WeatherCacheRecord first = record("2643743", "current");
		long firstDownload = first.getSuccessfulDownloadTimeAsDate();

		// fresh: nothing is downloaded
		load("2643743", "current");
		// A second load while the record is fresh downloads nothing.
		assertFalse(downloaded);
		assertFalse(first.isExpired());

		// two hours later the record is expired and the next load downloads again
		DateUtil.setFixedTime(DateUtil.currentTime() + 2 * 3600000L);
		assertTrue(first.isExpired());
		assertFalse(first.isUpdated());
		WeatherLoadTask task = load("2643743", "current");
		assertNull(task.getError());
		assertTrue(downloaded);
		WeatherCacheRecord second = record("2643743", "current");
		// The new download is later than the first one, and the new record is fresh again.
		assertTrue(second.getSuccessfulDownloadTimeAsDate() > firstDownload);
		assertFalse(second.isExpired());
	}

	@Test
	public void aForecastOfUnknownIntervalsOnlyIsReadAsNotLoaded() throws Exception {
		JSONObject served = fetch("forecast", "2643743").getJSONObject("weather");
		// The served intervals are replaced with a single unknown one, so there is no usable
		// interval.
		served.getJSONObject("intervals").put("interval", new JSONArray().put(new JSONObject().put("unknown", "true")));
		ForecastWeatherRecord forecast = new ForecastWeatherRecord("2643743", "forecast", null);
		forecast.readForecastJson(served);
		assertFalse(forecast.isWeatherLoaded());
	}

	@Test
	public void overcastFollowedByOvercastStaysFullyOvercast() {
		WeatherSky sky = new WeatherSky();
		sky.clouds.setValue("overcast");
		sky.cloudsNext.setValue("overcast");
		// With overcast going to overcast, the overcast phase stays 1 whatever the transition
		// phase is. Once the next clouds are clear, it becomes 1 − 0.3 = 0.7.
		sky.setCloudsTransitionPhase(0.3f);
		assertEquals(1, sky.getOvercastTransitionPhase(), 0);
		sky.cloudsNext.setValue("clear");
		assertEquals(0.7f, sky.getOvercastTransitionPhase(), 0.001f);
	}
}
