/*
 * Opens StationListActivity with the extras the weather settings pass for London and waits until
 * the rows, including a station's temperature, are filled. It checks the title, the default first
 * row and Heathrow's title and summary pattern. Clicking Heathrow must finish at once with its
 * station and provider ids as the result.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.server.YoServer;

/**
 * The weather station list of a place, opened as the weather settings open it, lists the
 * stations the local server knows near London with their current temperature and its age, and
 * picking one returns it as the place's metar station.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class StationListActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// tearDown stops this server after every test.
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void listsStationsWithWeatherAndPicksOne() throws Exception {
		// The server script URL comes from YoServer, and the coordinates and id are London's; with
		// extraIsNight false the list is asked for daytime.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationListActivity.class)
				.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl())
				.putExtra("extraLatitudeId", 51.50853).putExtra("extraLongitudeId", -0.12574)
				.putExtra("extraLocationId", TestHost.LONDON).putExtra("extraIsNight", false);
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.station_list);
		// Rows appear before their weather, so the wait also requires the first station's
		// temperature text to be filled.
		TestHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1
				&& ((TextView) list.getChildAt(1).findViewById(R.id.temperature)).getText().length() > 0);
		assertEquals("London / Weather station", activity.getTitle().toString());
		// getChildAt indexes the laid-out rows, and row 0 is the "Default" entry.
		View first = list.getChildAt(0);
		assertEquals("Default", ((TextView) first.findViewById(R.id.title)).getText().toString());
		View heathrow = list.getChildAt(1);
		assertEquals("Airport London Heathrow Airport", ((TextView) heathrow.findViewById(R.id.title)).getText().toString());
		String summary = ((TextView) heathrow.findViewById(R.id.summary)).getText().toString();
		// The age depends on the clock, so any whole number of minutes matches; the summary is the
		// failure message.
		assertTrue(summary, summary.matches("EGLL \\(\\d+ min ago\\)"));

		// The click is handled synchronously: the activity is already finishing without any idle.
		shadowOf(list).performItemClick(1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("EGLL", result.getStringExtra("extraStationId"));
		// The provider id is lowercase "metar", unlike the "METAR" label the properties screen
		// shows.
		assertEquals("metar", result.getStringExtra("extraProviderId"));
	}
}
