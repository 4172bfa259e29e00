package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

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
 * TV location search as TvRootFragment opens it: the typed name is looked up in the local
 * server's suggestions, the results show as rows, and picking one loads the place's info and
 * answers its id and name to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, qualifiers = "w960dp-h540dp-land-television")
public class TvSearchActivityTest {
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
	public void findsAPlaceByNameAndAnswersIt() throws Exception {
		Intent result = pick("Pari", "Paris");
		assertEquals("gn:2988507", result.getStringExtra("extraLocationId"));
		assertEquals("Paris", result.getStringExtra("extraName"));

		// picked again, now a place already known: it is answered at once, with its name too
		result = pick("Pari", "Paris");
		assertEquals("gn:2988507", result.getStringExtra("extraLocationId"));
		assertEquals("Paris", result.getStringExtra("extraName"));
	}

	/** Searches for query, clicks the result row starting with name and returns the activity's answer. */
	private static Intent pick(String query, String name) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TvSearchActivity.class)
				.putExtra("extraLocationServerUrl", YoServer.geti().locationServerUrl)
				.putExtra("extraLanguage", "en");
		TvSearchActivity activity = Robolectric.buildActivity(TvSearchActivity.class, intent).setup().get();
		LocationSearchFragment search = (LocationSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_dock);
		assertNotNull(search);

		search.setSearchQuery(query, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		TestHost.idleUntil(() -> find(search.getView(), name) != null);
		View row = find(search.getView(), name);
		assertNotNull(row);
		assertTrue(row.performClick());

		TestHost.idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	private static View find(View view, String prefix) {
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), prefix);
				if (found != null) return found;
			}
		}
		return null;
	}
}
