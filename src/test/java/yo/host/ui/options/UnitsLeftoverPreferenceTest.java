/*
 * Commits a boolean under "temperature" to the default shared preferences before the units screen
 * is built, then checks both the row it shows and what is stored afterwards. commit writes
 * synchronously, so the value is in place when setup runs.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * A harmless mistake: an older version left a yes/no value under "temperature" in
 * the preferences, the key the units screen keeps the temperature unit under. The screen drops
 * the stale value and opens as usual, showing the unit of the selected system.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class UnitsLeftoverPreferenceTest {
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
	public void aStaleYesNoTemperatureValueIsDropped() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		preferences.edit().putBoolean("temperature", true).commit();

		UnitsSettingsActivity units = Robolectric.buildActivity(UnitsSettingsActivity.class).setup().get();
		PreferenceFragmentCompat unitList = (PreferenceFragmentCompat) units.getContentFragment();
		assertEquals("°C", unitList.findPreference("temperature").getSummary().toString());
		// getString throws ClassCastException when the stored value is a boolean, so reading "c"
		// here shows the boolean was overwritten, not just ignored.
		assertEquals("c", preferences.getString("temperature", null));
	}
}
