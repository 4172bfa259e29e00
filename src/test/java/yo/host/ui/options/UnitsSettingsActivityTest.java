/*
 * Walks from the hub to the units screen and back, checking the hub's "Units" summary before and
 * after. The units screen is built from the intent the hub started. The hub is paused and stopped
 * before the units screen is set up, and restarted only after that screen is destroyed, in the
 * order Android uses when one screen covers another. The summary is read again from the same
 * fragment after resume, so the hub must refresh it when it comes back, not only when it is
 * created.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import localserver.LocalServer;
import rs.lib.units.WeatherPrefs;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * From the settings hub the user opens "Units" and picks the "US" unit system; the units
 * screen lists Fahrenheit for the temperature, the selected units change, and back in the hub the
 * "Units" summary names the new units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class UnitsSettingsActivityTest {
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
	public void pickingTheUsSystemChangesTheShownUnits() {
		ActivityController<SettingsActivity> hub = Robolectric.buildActivity(SettingsActivity.class).setup();
		PreferenceFragmentCompat settings = (PreferenceFragmentCompat) hub.get().getContentFragment();
		assertEquals("°C, km/h, mbar, km, mm", settings.findPreference("units").getSummary().toString());
		settings.findPreference("units").performClick();

		// buildActivity only creates the controller here; the units activity is not set up until
		// the hub has been stopped.
		ActivityController<UnitsSettingsActivity> units = Robolectric.buildActivity(UnitsSettingsActivity.class, shadowOf(hub.get()).getNextStartedActivity());
		hub.pause().stop();
		units.setup();
		PreferenceFragmentCompat unitList = (PreferenceFragmentCompat) units.get().getContentFragment();
		unitList.findPreference("unit_system").performClick();
		AlertDialog systems = ShadowAlertDialog.getLatestAlertDialog();
		// "US" must be the first list item, which is why clickOnItem(0) picks it; the temperature
		// summary is then re-read from the same row after the dialog closes.
		assertEquals("US", systems.getListView().getAdapter().getItem(0).toString());
		shadowOf(systems).clickOnItem(0);
		assertEquals("°F", unitList.findPreference("temperature").getSummary().toString());
		units.pause().stop().destroy();

		// The choice is already in WeatherPrefs once the units screen is destroyed, before the hub
		// resumes.
		assertEquals("us", WeatherPrefs.getInstance().getUnits().getId());
		hub.start().resume();
		assertTrue(settings.findPreference("units").getSummary().toString().startsWith("°F, mph"));
	}
}
