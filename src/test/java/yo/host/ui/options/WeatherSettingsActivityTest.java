/*
 * Gives a place home's weather with auto-update and waits for its first current weather, then goes
 * through the weather settings and the provider picker by hand. The picker is built from the
 * intent the settings screen started for result, and its list is searched by item name. The
 * picker's RESULT_OK is passed back with receiveResult, and the settings row is checked only after
 * that. The same MomentWeather object is watched throughout, so the last wait shows the already
 * loaded place switching provider.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.weather.CurrentWeatherSettingsActivity;
import yo.lib.android.view.PropertyView;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.model.MomentWeather;

/**
 * In the weather settings the user opens "Current weather", picks "Open Weather Map"; the
 * screen shows the new provider, the choice is stored in the options, and a place that follows the
 * app-wide provider reloads its weather from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class WeatherSettingsActivityTest {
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
	public void aPickedCurrentProviderIsShownStoredAndReloadsTheWeather() throws Exception {
		LocationManager locations = YoHost.getInstance().getModel().getLocationManager();
		// The place follows "#home" and updates on its own. "metar" is the provider it starts
		// from, and the row's "Default" summary is the state before any pick.
		locations.selectLocation("#home", true);
		Location place = new Location(locations, "main screen's place");
		place.select("#home");
		place.weather.current.setAutoUpdate(true);
		MomentWeather weather = place.weather.current.weather;
		TestHost.idleUntil(() -> weather.have);
		assertEquals("metar", weather.providerId);

		WeatherSettingsActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
		PropertyView currentRow = settings.findViewById(R.id.current_provider_property);
		assertEquals("Default", currentRow.getSummary().getText().toString());
		currentRow.performClick();
		ShadowActivity.IntentForResult opened = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(CurrentWeatherSettingsActivity.class.getName(), opened.intent.getComponent().getClassName());

		CurrentWeatherSettingsActivity picker = Robolectric.buildActivity(CurrentWeatherSettingsActivity.class, opened.intent).setup().get();
		ListView list = picker.findViewById(R.id.provider_list);
		// The loop has no bound, so it relies on "Open Weather Map" being among the adapter's
		// items.
		int owm = 0;
		while (!"Open Weather Map".equals(((yo.host.ui.weather.provider.ProviderItem) list.getAdapter().getItem(owm)).name)) owm++;
		// performItemClick needs a view for the position, so one is built from the adapter. The
		// picker must then be finishing with RESULT_OK.
		list.performItemClick(list.getAdapter().getView(owm, null, list), owm, owm);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(settings).receiveResult(opened.intent, Activity.RESULT_OK, null);

		assertEquals("Open Weather Map", currentRow.getSummary().getText().toString());
		// The stored options are read back as JSON, under weather.currentProviderId.
		assertEquals("owm", Options.getRead().getJson().getJSONObject("weather").getString("currentProviderId"));
		// The reload is asynchronous, so the test idles until the id changes; the assertion after
		// it repeats the condition, so the test fails if the wait ended without the change.
		TestHost.idleUntil(() -> "owm".equals(weather.providerId));
		assertEquals("owm", weather.providerId);
	}
}
