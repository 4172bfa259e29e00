/*
 * Tests the path from a widget's tap. proxy builds an intent for MainProxyActivity with a place id
 * and a local time, runs that activity, checks that it finishes and returns the intent it started.
 * The first such intent builds MainActivity, and shows checks the name, header, landscape and
 * local time. The second intent is delivered to the running activity through pause, newIntent and
 * resume. Reykjavik is given a landscape id beforehand, while Tokyo's expected landscape is
 * whatever the random landscape settings resolve for its id.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.time.DateUtil;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.LocationInfoCollection;

/**
 * What a widget or a notification opens hands its intent on to the main screen, with the place
 * it names, and goes away; the main screen opens on that place at the intent's local time, and a
 * later intent moves the running screen to its place and local time. The header names the place and
 * the stage shows its landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class MainProxyActivityTest {
	/**
	 * The test reads these places from the local server in setUp; the names it asserts come from
	 * that data.
	 */
	private static final String TOKYO = "gn:1850147";
	private static final String REYKJAVIK = "gn:3413829";
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// the widgets' places, known to the app
		for (String id : new String[] {TOKYO, REYKJAVIK}) {
			// Reading each place first lets LocationInfoCollection.get return it, which the
			// landscape setting below relies on.
			TestHost.readPlace(id);
		}
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void opensTheMainScreenOnTheWidgetsPlaceAndTime() throws Exception {
		// Reykjavik shows the Pagoda landscape, Tokyo the default one
		LocationInfoCollection.geti().get(REYKJAVIK).setLandscapeId("com.yowindow.oriental");
		Intent next = proxy(REYKJAVIK, "2027-01-15T21:00");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(REYKJAVIK, next.getStringExtra("locationId"));
		// CLEAR_TOP sends the intent to a MainActivity already in the task instead of stacking
		// another one on top.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		MainScreen screen = MainScreen.show(Robolectric.buildActivity(MainActivity.class, next).setup());
		shows(screen, "Reykjavik", "com.yowindow.oriental");

		// the screen runs; another widget opens Tokyo at its 21:00
		Intent again = proxy(TOKYO, "2027-01-15T21:00");
		// Mirrors a running activity receiving a new intent: it is paused, given the intent, and
		// resumed.
		screen.controller.pause().newIntent(again).resume();
		shows(screen, "Tokyo", YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId(TOKYO));
	}

	/**
	 * The screen shows the place at the widget's 21:00, names it in the header and shows its landscape.
	 */
	private static void shows(MainScreen screen, String name, String landscapeId) throws InterruptedException {
		// Both the header and the landscape must match in the same check before frames stop.
		screen.frameUntil(() -> name.equals(MainActivityTest.headerText(screen))
				&& landscapeId.equals(screen.app.getView().hud.stage.getLandscape().info.getId()));
		// Runs one more frame after the condition holds, before the model is read.
		screen.frame();
		assertEquals(name, screen.app.getModel().getLocation().getInfo().getName());
		assertEquals(name, MainActivityTest.headerText(screen));
		assertEquals(landscapeId, screen.app.getView().hud.stage.getLandscape().info.getId());
		// The moment's local time must equal the intent's time with zero seconds, so it came from
		// the intent and not from the clock.
		assertEquals("2027-01-15T21:00:00", DateUtil.formatDate(screen.app.getModel().getMomentModel().moment.getLocalTimeMs()));
	}

	/**
	 * A widget's tap on the place at the time, through MainProxyActivity: the intent it starts.
	 */
	private static Intent proxy(String locationId, String time) {
		// The widget intent carries the place as "locationId" and the local time as "time".
		Intent widgetIntent = new Intent(RuntimeEnvironment.getApplication(), MainProxyActivity.class)
				.putExtra("locationId", locationId).putExtra("time", time);
		MainProxyActivity proxy = Robolectric.buildActivity(MainProxyActivity.class, widgetIntent).setup().get();
		// The proxy must already be finishing after setup, having only passed the intent on.
		assertTrue(proxy.isFinishing());
		// Returns the one intent the proxy started, or null if it started none.
		return shadowOf(proxy).getNextStartedActivity();
	}
}
