/*
 * Opens LocationSearchActivity with the intent the main screen builds, carrying "Par" as its
 * query, so the search runs on start without typing. After the local server answers, it clicks the
 * first row. The test then checks the activity's result extras and that Paris's info reached
 * LocationInfoCollection.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The location search screen, opened as the main screen opens it, searches "Par" against the
 * local server's suggestions, lists Paris, and picking it downloads Paris's info and returns it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationSearchActivityTest {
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
	public void searchesAPlaceAndPicksIt() throws Exception {
		// The query travels in the intent, so the activity searches on its own after setup.
		Intent intent = MainFragment.buildLocationSearchIntent(RuntimeEnvironment.getApplication(), "Par", false);
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.search_list);
		// The list stays empty until the server's answer arrives.
		TestHost.idleUntil(() -> list.getAdapter().getCount() > 0);
		// The adapter item's toString is the row's text as shown.
		assertEquals("Paris, Ile-de-France, France", list.getAdapter().getItem(0).toString());

		// Picking a row first downloads the place's info; the activity finishes only after that
		// download.
		shadowOf(list).performItemClick(0);
		TestHost.idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The result carries the place's id and short name, not the full row text.
		assertEquals("gn:2988507", result.getStringExtra("extraLocationId"));
		assertEquals("Paris", result.getStringExtra("extraName"));
		// The downloaded info is stored in the shared LocationInfoCollection under the same id.
		assertEquals("Paris", LocationInfoCollection.geti().get("gn:2988507").getName());
	}
}
