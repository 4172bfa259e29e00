/*
 * Configures each of the six widget kinds the way a home screen does. configure binds an id to the
 * provider in the shadow AppWidgetManager and launches the activity with
 * ACTION_APPWIDGET_CONFIGURE and that id. It then answers the location picker with PARIS, taps
 * Create Widget and checks the returned result. All six calls use the same shadow manager, which
 * afterwards serves each widget's views for the final checks. The ids 21 to 26 are distinct, so
 * each widget keeps its own views.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.ui.location.LocationPickerActivity;
import yo.widget.clock.ClockSmallWidgetConfigurationActivity;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetConfigurationActivity;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetConfigurationActivity;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

/**
 * For each of the six widget kinds the home screen binds a new widget and opens its configuration
 * activity; the user picks a place in the location picker and taps "Create Widget"; the activity
 * returns RESULT_OK for the widget and the widget shows the chosen place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = NoWallpaperImage.class)
public class WidgetConfigurationTest {

	/**
	 * The location id the picker is made to return; setUp reads its place data before any activity
	 * asks for it.
	 */
	private static final String PARIS = "gn:2988507";
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// The place the location picker hands back; the picker has its info downloaded when it is chosen.
		TestHost.readPlace(PARIS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void eachConfigurationActivitySetsUpItsWidgetForTheChosenPlace() throws Exception {
		configure(MiniWidgetConfigurationActivity.class, MiniWidgetProvider.class, 21);
		configure(ForecastWidgetConfigurationActivity.class, ForecastWidgetProvider.class, 22);
		configure(InspectorWidgetConfigurationActivity.class, InspectorWidgetProvider.class, 23);
		configure(ClockWidgetConfigurationActivity.class, ClockWidgetProvider.class, 24);
		configure(ClockSmallWidgetConfigurationActivity.class, ClockSmallWidgetProvider.class, 25);
		// Only the last return value is kept because every call gets the shadow of the same
		// application-wide manager, which holds all six widgets.
		ShadowAppWidgetManager widgets = configure(NanoWidgetConfigurationActivity.class, NanoWidgetProvider.class, 26);
		// Ids 21 to 25 are the widgets that show a location name; 26, the nano widget, is checked
		// separately below.
		for (int id = 21; id <= 25; id++) {
			assertEquals("Paris", ((TextView) widgets.getViewFor(id).findViewById(R.id.location_name)).getText().toString());
		}
		// The nano widget shows no name: it shows the chosen place's temperature, the only place with weather here.
		TextView nanoTemperature = widgets.getViewFor(26).findViewById(R.id.temperature);
		// The temperature can appear after the widget is first drawn, so the check waits until the
		// text holds any digit.
		TestHost.idleUntil(() -> nanoTemperature.getText().toString().matches(".*\\d.*"));
		assertTrue(nanoTemperature.getText().toString().matches(".*\\d.*"));
	}

	/**
	 * The home screen binds widget id to the provider and opens its configuration activity; the user
	 * picks Paris in the location picker and taps "Create Widget".
	 */
	private static ShadowAppWidgetManager configure(Class<? extends WidgetConfigurationActivity> configuration,
			Class<? extends WidgetProvider> provider, int id) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The id is bound to the provider before the activity starts, as the home screen does, so
		// the finished widget has a provider to draw it.
		widgets.bindAppWidgetId(id, new ComponentName(app, provider));
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, configuration)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		Activity activity = Robolectric.buildActivity(configuration, intent).setup().get();
		ShadowActivity screen = shadowOf(activity);

		// The preview above shows the widget itself, with a location_name of its own.
		TextView place = activity.findViewById(R.id.location_property).findViewById(R.id.location_name);
		place.performClick();
		// The click must have started the picker; the shadow holds its intent instead of launching
		// it.
		Intent picker = screen.getNextStartedActivity();
		assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
		// The picker's answer comes back through the "locationId" extra, and the row must show
		// Paris right away.
		screen.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("locationId", PARIS));
		assertEquals("Paris", place.getText().toString());

		activity.findViewById(R.id.create_widget_button).performClick();
		// The activity's simple name is the failure message, so a failure says which of the six
		// kinds broke.
		assertEquals(configuration.getSimpleName(), Activity.RESULT_OK, screen.getResultCode());
		// -1 is the default, so a result intent without the id fails the check instead of matching
		// by chance.
		assertEquals(id, screen.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(activity.isFinishing());
		return widgets;
	}
}
