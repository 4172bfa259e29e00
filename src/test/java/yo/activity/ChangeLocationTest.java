package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.LocationManager;

/**
 * The header's location button opens the location panel; a place picked there is shown, and
 * Back returns to the place before. A new root place (an intent's) that is the last place picked
 * keeps the places picked before it for Back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class ChangeLocationTest {
	private static final String PARIS = "gn:2988507";
	private static final String BERLIN = "gn:2950159";
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void theLocationButtonChangesThePlaceAndBackReturns() throws Exception {
		server = TestHost.load();
		// Paris is among the recent places
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		TestHost.readPlace(PARIS);
		manager.putToRecentsAndPurgeOld(PARIS);
		manager.apply();

		MainScreen screen = MainScreen.open();
		screen.tap(screen.app.getView().hud.getMenu().getAlarmComponent().getButton());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		ViewGroup container = screen.activity.findViewById(R.id.search_container);
		TestHost.idleUntil(() -> container.getChildCount() > 0);
		LocationSearchView panel = (LocationSearchView) container.getChildAt(0);
		RecyclerView list = panel.findViewById(R.id.suggestion_list);
		TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
		View paris = list.findViewHolderForAdapterPosition(1).itemView;
		paris.performClick();
		TestHost.idleUntil(() -> "Paris".equals(screen.app.getModel().getLocation().getInfo().getName()));
		assertEquals("Paris", screen.app.getModel().getLocation().getInfo().getName());

		screen.activity.onBackPressed();
		screen.frameUntil(() -> "London".equals(screen.app.getModel().getLocation().getInfo().getName()));
		assertEquals("London", screen.app.getModel().getLocation().getInfo().getName());

		// Paris, then Berlin picked; then an intent (a widget's, say) makes Berlin the root: Back
		// still returns to Paris, then to the root
		TestHost.readPlace(BERLIN);
		BackStackController back = new BackStackController(screen.app, screen.activity);
		back.onLocationSelect(PARIS, false);
		back.onLocationSelect(BERLIN, false);
		back.changeRootLocation(BERLIN);
		assertTrue(back.goBack());
		screen.frameUntil(() -> "Paris".equals(screen.app.getModel().getLocation().getInfo().getName()));
		assertEquals("Paris", screen.app.getModel().getLocation().getInfo().getName());
		assertTrue(back.goBack());
		screen.frameUntil(() -> "Berlin".equals(screen.app.getModel().getLocation().getInfo().getName()));
		assertEquals("Berlin", screen.app.getModel().getLocation().getInfo().getName());
	}
}
