/*
 * Stops the server before the search screen opens so its first search fails, then restarts the
 * server on the same port and clicks Retry, expecting Berlin listed and the error hidden. The same
 * stop, fail and retry cycle is then run for the download of the picked place's info. Each restart
 * makes a new LocalServer on the remembered port, because the app keeps using the address it
 * already has.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.net.URI;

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
 * Error path: a search made while the location server cannot be reached shows the error
 * with Retry, and Retry, once the server is back, lists the places without the error (it stayed
 * on screen above them). Picking a place whose info download then fails offers Retry too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationSearchRetryTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// tearDown stops whichever server this field holds at the end, including one restarted
		// inside the test.
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void retriesAFailedSearch() throws Exception {
		// The port is kept so the restarted server listens where the app's requests already go.
		int port = URI.create(server.getUrl()).getPort();
		// Stopped before the activity starts, so the search it makes on start cannot connect.
		server.stop();
		Intent intent = MainFragment.buildLocationSearchIntent(RuntimeEnvironment.getApplication(), "Ber", false);
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
		View error = activity.findViewById(R.id.errorView);
		Button retry = activity.findViewById(R.id.retryButton);
		// The wait ends on Retry showing; the error view must show along with it.
		TestHost.idleUntil(() -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.VISIBLE, retry.getVisibility());

		// A new LocalServer over the same data replaces the stopped one.
		server = new LocalServer(LocalServer.defaultDataDir());
		server.start(port);
		retry.performClick();
		ListView list = activity.findViewById(R.id.search_list);
		TestHost.idleUntil(() -> list.getAdapter().getCount() > 0);
		assertEquals("Berlin, Land Berlin, Germany", list.getAdapter().getItem(0).toString());
		// Results alone do not prove recovery; the error must also be hidden, not left on screen
		// above the rows.
		assertEquals(View.GONE, error.getVisibility());

		// picking Berlin while the server is down again: its info download fails, Retry shows and
		// brings Berlin back once the server is up
		server.stop();
		// Picking a row starts the info download, which fails while the server is down.
		shadowOf(list).performItemClick(0);
		TestHost.idleUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, retry.getVisibility());
		server = new LocalServer(LocalServer.defaultDataDir());
		server.start(port);
		retry.performClick();
		// Checked right after the click with no idle, so Retry must hide the error before the
		// download restarts.
		assertEquals(View.GONE, error.getVisibility());
		TestHost.idleUntil(activity::isFinishing);
		// Berlin's id comes back only after the retried download succeeds.
		assertEquals("gn:2950159", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
	}
}
