/*
 * Opens LocationPickerActivity with a plain intent, as a widget's configuration would, and waits
 * for its first list (home first). It types a query, moves the main looper past the typing pause
 * and waits until Berlin heads the suggestions. It then taps that suggestion and checks the
 * finished activity's result and the recent places.
 */
package yo.host.ui.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.location.organizer.LocationSearchView;

/**
 * A widget's configuration opens the location picker; it lists home, the user types "Ber",
 * picks Berlin from the local server's suggestions, and the widget gets Berlin, now a recent place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationPickerActivityTest {
	/**
	 * The id the local server gives Berlin, compared both with the suggestion's locationId and
	 * with the result extra.
	 */
	private static final String BERLIN = "gn:2950159";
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
	public void picksASearchedPlaceForTheWidget() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPickerActivity.class);
		LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class, intent).setup().get();
		LocationSearchView picker = activity.findViewById(R.id.search_view_root);
		// The picker fills its items asynchronously after setup.
		TestHost.idleUntil(() -> !picker.getItems().isEmpty());
		assertEquals("Home: London", picker.getItems().get(0).title);

		((EditText) picker.findViewById(R.id.editor)).setText("Ber");
		// the picker searches once typing has paused for half a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// A non-empty list alone would still match the list shown before the search, so the wait
		// also requires Berlin's id at position 0.
		TestHost.idleUntil(() -> !picker.getItems().isEmpty() && BERLIN.equals(picker.getItems().get(0).locationId));
		assertEquals("Berlin, Land Berlin, Germany", picker.getItems().get(0).title);
		RecyclerView list = picker.findViewById(R.id.suggestion_list);
		// The suggestion list binds its first holder only after a layout pass.
		TestHost.idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();

		// Tapping a suggestion ends the activity asynchronously, so the wait is on isFinishing
		// before the result is read.
		TestHost.idleUntil(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(BERLIN, shadowOf(activity).getResultIntent().getStringExtra("locationId"));
		// Picking a place also adds it to the location manager's recent places.
		assertTrue(YoHost.getInstance().getModel().getLocationManager().hasRecent(BERLIN));
	}
}
