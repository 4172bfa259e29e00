/*
 * Runs the first-run flow with the location permission granted. firstStart prepares a host with no
 * home place. A network fix near Tokyo is then set as the shadow LocationManager's last known
 * location, and the platform location monitor is chosen through the debug options.
 * answerThePermission grants and reports the permission, and MainScreen.show waits for the main
 * screen. The test checks the fixed home id, the place name, and that the landscape is the one
 * resolved for "#home".
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.options.DebugOptions;
import yo.lib.model.repository.Options;

/**
 * The first run's other ending: the user allows the location, the device's fix in Tokyo makes
 * Tokyo home (with the landscape "#global", the geo location's), and the main screen opens on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class LocationOnboardingGpsTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aFixMakesTheHomeThatTheMainScreenShows() throws Exception {
		server = LocationOnboardingTest.firstStart();
		// The fix is a network-provider fix, 50 m accurate and stamped with the current time.
		Location fix = new Location(android.location.LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.69);
		fix.setLongitude(139.69);
		fix.setAccuracy(50);
		fix.setTime(System.currentTimeMillis());
		shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER, fix);
		// Play services' fused provider gets no fix under Robolectric: the platform location monitor
		DebugOptions.setAndroidLocationMonitor("pure_android");
		// Commits the monitor choice before MainActivity is built.
		Options.getWrite().apply();

		MainScreen screen = MainScreen.show(LocationOnboardingTest.answerThePermission(PackageManager.PERMISSION_GRANTED));
		assertEquals("gn:1850147", YoHost.getInstance().getModel().getLocationManager().getFixedHomeId());
		assertEquals("Tokyo", screen.app.getModel().getLocation().getInfo().getName());
		// Compares against whatever the random landscape settings resolve for "#home", not a fixed
		// landscape id.
		assertEquals(YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId("#home"), screen.app.getView().hud.stage.getLandscape().info.getId());
	}
}
