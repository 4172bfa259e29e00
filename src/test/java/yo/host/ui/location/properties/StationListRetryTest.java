/*
 * Stops the server before the station list opens so its first load fails and the error shows. It
 * then restarts the server on the same port and clicks Retry. The stations must be listed and the
 * error hidden.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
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
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.model.server.YoServer;

/**
 * Error path: the station list opened while the server cannot be reached shows the error with
 * Retry, and Retry, once the server is back, lists the stations without the error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class StationListRetryTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// tearDown stops whichever server this field holds, including the restarted one.
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void retryHidesTheError() throws Exception {
		// The port is kept so the restarted server answers where the activity's requests go.
		int port = URI.create(server.getUrl()).getPort();
		// Stopped before the activity starts, so its first load cannot connect.
		server.stop();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationListActivity.class)
				.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl())
				.putExtra("extraLatitudeId", 51.50853).putExtra("extraLongitudeId", -0.12574)
				.putExtra("extraLocationId", TestHost.LONDON).putExtra("extraIsNight", false);
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
		View error = activity.findViewById(R.id.errorView);
		// The load fails asynchronously, so the wait is on the error view showing.
		TestHost.idleUntil(() -> error.getVisibility() == View.VISIBLE);

		// A new LocalServer over the same data replaces the stopped one.
		server = new LocalServer(LocalServer.defaultDataDir());
		server.start(port);
		activity.findViewById(R.id.retryButton).performClick();
		ListView list = activity.findViewById(R.id.station_list);
		// More than one child means stations beyond the default row arrived.
		TestHost.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 1);
		// The error must be hidden once the list shows.
		assertEquals(View.GONE, error.getVisibility());
	}
}
