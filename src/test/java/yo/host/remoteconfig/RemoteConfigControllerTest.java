package yo.host.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.time.DateUtil;
import rs.lib.util2.ActivityLauncher;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.options.GeneralOptions;

/**
 * The host's load fetches the remote configuration (the Firebase Remote Config stand-in, whose
 * values are the app's defaults in res/xml/remote_config_defaults.xml) and records the download;
 * an hour later RemoteConfigController fetches again and tells its listeners. The load also records
 * the app's version code, whose change (an upgrade) resets the fetch attempt time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class RemoteConfigControllerTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
		server.stop();
	}

	@Test
	public void fetchesAtLoadAndAgainAnHourLater() throws Exception {
		RemoteConfigController config = YoHost.getInstance().getRemoteConfigController();
		assertTrue(RemoteConfigController.hasDownloadTimestamp());
		assertEquals(5, config.getConfigLong("temperature_leap_threshold"));
		assertEquals("all", config.getConfigString("limit_background_weather"));
		long firstAttempt = RemoteConfigController.getLastFetchAttemptTime();
		int version = ActivityLauncher.getVersionCode(YoHost.getInstance().getContext());
		assertNotEquals(-1, version);
		assertEquals(version, GeneralOptions.getIntOption("last_version_code", -1));

		AtomicInteger fetched = new AtomicInteger();
		config.fetchedCallbacks.add(e -> fetched.incrementAndGet());
		DateUtil.setFixedTime(DateUtil.currentTime() + 61 * 60000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
		TestHost.idleUntil(() -> fetched.get() > 0);
		assertEquals(1, fetched.get());
		assertTrue(RemoteConfigController.getLastFetchAttemptTime() > firstAttempt);
	}
}
