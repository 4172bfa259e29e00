/*
 * Opens LocationPropertiesActivity for Paris, not home, and walks its three actions. Robolectric
 * only records started activities, so the test builds each started screen (weather settings, then
 * station list) from its recorded intent and hands results back up the chain by hand. It then
 * renames through the dialog, makes the place home and switches on "Use current location" to check
 * the permission request. Back finishes with RESULT_OK, and the extras and stored state must
 * reflect all changes.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import localserver.LocalServer;
import rs.lib.touch.ListItem;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.lib.android.view.YoSwitch;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The properties of a place, opened as the location panel opens them: the user picks Paris's
 * weather station, renames Paris and makes it home (which shows the home section, whose "Use
 * current location" asks for location access), and going back hands the changes to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class LocationPropertiesActivityTest {
	/**
	 * Paris's place id, used for the intent, the collection lookups and the expected home.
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
	public void renamesAPlaceAndMakesItHome() throws Exception {
		LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
		// Runs before the screen opens; the title check below expects this place's name, "Paris".
		TestHost.readPlace(PARIS);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class)
				.putExtra("extra_location_id", PARIS).putExtra("extra_is_home", false);
		LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
		// The content fragment is attached asynchronously, so nothing is read until it exists.
		TestHost.idleUntil(() -> activity.getContentFragment() != null);
		assertEquals("Paris", activity.getTitle().toString());

		// the place's current weather offers the station list; the pick becomes the place's station
		ListView weather = activity.findViewById(R.id.weatherList);
		// The first weather row opens the current-weather settings; the started intent is then
		// taken from the shadow.
		shadowOf(weather).performItemClick(0);
		Intent current = shadowOf(activity).getNextStartedActivity();
		CurrentWeatherLocationSettingsActivity settings = Robolectric.buildActivity(CurrentWeatherLocationSettingsActivity.class, current).setup().get();
		settings.findViewById(R.id.station).performClick();
		Intent stations = shadowOf(settings).getNextStartedActivity();
		// The station list is built from the intent the settings screen started, as a launch
		// would.
		StationListActivity list = Robolectric.buildActivity(StationListActivity.class, stations).setup().get();
		ListView rows = list.findViewById(R.id.station_list);
		// Row 0 is the default entry, so more than one child means real stations arrived.
		TestHost.idleUntil(() -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() > 1);
		// Row 1 is the first real station.
		shadowOf(rows).performItemClick(1);
		// The station list's result goes to settings, then settings' result code goes to
		// properties with no data. The properties screen then reads the station from the stored
		// place info, as the next checks show.
		shadowOf(settings).receiveResult(stations, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		shadowOf(activity).receiveResult(current, shadowOf(settings).getResultCode(), null);
		assertEquals("LFPG", LocationInfoCollection.geti().get(PARIS).getStationInfo().getId());
		// The weather row's summary then names the station's provider.
		assertEquals("METAR", ((ListItem) weather.getAdapter().getItem(0)).summary);

		shadowOf(activity).clickMenuItem(R.id.action_rename);
		// Idling lets the rename dialog show before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.location_name)).setText(" Paree ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(activity).clickMenuItem(R.id.action_make_home);
		// Idling applies the make-home change before its section is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.home_properties).getVisibility());
		// a user never asked for location access is asked, not told it was denied
		((YoSwitch) activity.findViewById(R.id.use_current)).setChecked(true);
		// Requesting fine location shows the user was asked rather than told access is denied.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// Going back finishes at once and sets the result the caller receives.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertTrue(result.getBooleanExtra("extra_location_renamed", false));
		assertTrue(result.getBooleanExtra("exta_location_changed", false));
		assertEquals("Paree", LocationInfoCollection.geti().get(PARIS).getName());
		// Making the place home fixes home to Paris in the location manager.
		assertEquals(PARIS, manager.getFixedHomeId());
	}
}
