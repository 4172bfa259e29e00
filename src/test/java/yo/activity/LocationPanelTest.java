/*
 * Makes Paris a recent favourite through the location manager, opens the main screen and calls
 * openLocationSearch to show the location panel. The test waits until the panel's second item has
 * weather. It then checks home's title, that tapping home's icon asks for fine location, and that
 * the Paris row shows a visible temperature and time. Tapping Paris must make it the main screen's
 * location, checked by name and resolved id. The host is loaded before each test and the server
 * stopped after it.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.location.organizer.LocationItem;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.LocationManager;

/**
 * The main screen's location panel lists home and the recent places; home's icon asks for
 * location access; a favourite shows its weather and local time, and tapping it shows that place
 * on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class LocationPanelTest {
	/**
	 * The panel's second row is expected to be this place.
	 */
	private static final String PARIS = "gn:2988507";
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
	public void showsFavouritesWithWeatherAndTimeAndPicksOne() throws Exception {
		// Paris was searched before and marked as a favourite
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		// The place is read into the app first, then put in recents, marked as a favourite, and
		// the manager's changes applied, all before the screen opens.
		TestHost.readPlace(PARIS);
		manager.putToRecentsAndPurgeOld(PARIS);
		manager.setFavoriteLocation(PARIS, true);
		manager.apply();

		MainScreen screen = MainScreen.open();
		// what the header's location button and the menu's "Change location" call
		screen.fragment.openLocationSearch();
		// Advances the main looper's clock by 500 ms so that work posted with a delay up to that
		// time runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ViewGroup container = screen.activity.findViewById(R.id.search_container);
		// The panel is expected as the container's first child.
		LocationSearchView panel = (LocationSearchView) container.getChildAt(0);
		// Item 0 is home, so waiting for item 1's weather waits for the Paris row's data.
		TestHost.idleUntil(() -> panel.getItems().size() > 1 && panel.getItems().get(1).weather != null);
		LocationItem home = panel.getItems().get(0);
		assertEquals("Home: London", home.title);

		RecyclerView list = panel.findViewById(R.id.suggestion_list);
		// The RecyclerView lays out its rows later, so the holder for position 1 is waited for.
		TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
		// a user never asked for location access is asked on tapping home's icon
		list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.icon).performClick();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
		View paris = list.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("Paris", ((TextView) paris.findViewById(R.id.title)).getText().toString());
		TextView temperature = paris.findViewById(R.id.temperature);
		assertEquals(View.VISIBLE, temperature.getVisibility());
		// Accepts an optional minus sign, digits and an optional degree sign, e.g. "-3°" or "12".
		assertTrue(temperature.getText().toString().matches("-?\\d+°?"));
		TextView time = paris.findViewById(R.id.time);
		assertEquals(View.VISIBLE, time.getVisibility());

		paris.performClick();
		// The test waits for the place name first, then checks the resolved id.
		TestHost.idleUntil(() -> "Paris".equals(screen.app.getModel().getLocation().getInfo().getName()));
		assertEquals(PARIS, screen.app.getModel().getLocation().getResolvedId());
	}
}
