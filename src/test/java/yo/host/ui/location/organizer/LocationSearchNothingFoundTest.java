/*
 * Opens LocationSearchActivity on a query the local server has no place for and checks the one
 * notice row it shows. Clicking that row must not finish the activity. The test then submits a
 * two-letter query and checks, without idling, that the hint asks for more letters and the list is
 * empty.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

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

/**
 * Harmless mistakes: a name the local server does not know gives one "Nothing was found"
 * row that cannot be picked, and a query shorter than three letters asks for more instead of
 * searching.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationSearchNothingFoundTest {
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
	public void unknownAndTooShortQueries() throws Exception {
		Intent intent = MainFragment.buildLocationSearchIntent(RuntimeEnvironment.getApplication(), "Xyzzy", false);
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.search_list);
		TestHost.idleUntil(() -> list.getAdapter().getCount() > 0);
		// Exactly one row means the notice replaces the results rather than joining any.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Nothing was found for \"Xyzzy\"", list.getAdapter().getItem(0).toString());
		shadowOf(list).performItemClick(0);
		// Checked straight after the click: the notice row must not close the screen.
		assertFalse(activity.isFinishing());

		TextView hint = activity.findViewById(R.id.search_hint);
		// The hint stays hidden while results, or the notice, are shown.
		assertEquals(View.GONE, hint.getVisibility());
		SearchView searchView = activity.findViewById(R.id.search_view);
		// Passing true submits the query. "Pa" has two letters, below the three required, so the
		// hint appears and the list empties.
		searchView.setQuery("Pa", true);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertEquals("Enter at least 3 characters", hint.getText().toString());
		// The checks run with no idle, so the short-query handling must happen while the query is
		// submitted.
		assertEquals(0, list.getAdapter().getCount());
	}
}
