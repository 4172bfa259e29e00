/*
 * Creates all six widget kinds through the shadow AppWidgetManager, which runs each provider's
 * onUpdate, then drives them at fixed clock times set in both DateUtil and the local server. The
 * forecast widget's refresh button reloads weather that every widget of the home place must then
 * show. The forecast strip, hourly cells, inspector details and clocks are read back through text.
 * The small clock is re-updated with size options through update to check its bold layouts, the
 * clock is moved to a late-evening instant for the 12-hour display, a tap must open
 * MainProxyActivity, and onDeleted with an unknown id must still remove the nano widget's
 * controller.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import localserver.LocalServer;
import rs.lib.time.DateUtil;
import rs.lib.units.WeatherPrefs;
import yo.activity.MainProxyActivity;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.lib.model.location.Location;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * The home screen adds each of the six widgets (mini, nano, forecast, inspector, clock, small
 * clock) through its provider's onUpdate; they show the home place; a widget's refresh button reloads
 * its weather, which every widget of the place then shows (temperature, the forecast strip's days,
 * the inspector's details, the clocks' time); a tap on a widget opens the app at its place through
 * MainProxyActivity. The forecast widget's hourly cells show the place's forecast, and a tap on one
 * opens the app at its hour; with "Bold font" on the small clock takes its bold layout, or its 58 bold
 * one when it is tall enough. A widget removed together with one never set up goes all the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class WidgetProvidersTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
		// Resets the fixed time to DateUtil.INVALID_TIME so later tests do not run at this test's
		// last fixed instant.
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
	}

	@Test
	public void eachWidgetShowsThePlacesWeatherAndATapOpensTheApp() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The order matters for later indexing: 1 is nano, 2 forecast, 3 inspector, 4 clock and 5
		// small clock.
		int[] ids = {
				widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout),
				widgets.createWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout),
				widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout),
				widgets.createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout),
				widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout),
				widgets.createWidget(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout)};
		int nano = ids[1], forecast = ids[2];
		// midday in London (tomorrow's 12:30 UTC), for the app and the weather server: the forecast
		// widget's third hourly cell is an hour still to come
		long noon = System.currentTimeMillis() / 86400000L * 86400000L + 36 * 3600000L + 30 * 60000L;
		DateUtil.setFixedTime(noon);
		// The app and the server are given the same instant so the served forecast hours line up
		// with the app's current time.
		server.setFixedTime(noon);
		// London appearing in the forecast widget's name shows that the home place has loaded
		// before the refresh is tried.
		TestHost.idleUntil(() -> "London".equals(text(widgets, forecast, R.id.location_name)));

		// The forecast widget's refresh button reloads the place's weather and forecast; every widget
		// of the place shows it (the refreshing widget once its refresh spin has run to a whole second).
		assertEquals(View.VISIBLE, widgets.getViewFor(forecast).findViewById(R.id.controls).getVisibility());
		widgets.getViewFor(forecast).findViewById(R.id.btn_refresh).performClick();
		TestHost.idleUntil(() -> {
			// Each poll advances the main looper by 100 ms of simulated time, so timed work such
			// as the refresh spin can finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return Arrays.stream(ids).allMatch(id -> hasNumber(text(widgets, id, R.id.temperature)));
		});
		for (int id : ids) {
			assertTrue(widgets.getAppWidgetProviderFor(id).getClass().getSimpleName(), hasNumber(text(widgets, id, R.id.temperature)));
			if (id != nano) assertEquals("London", text(widgets, id, R.id.location_name));
		}
		ViewGroup days = widgets.getViewFor(forecast).findViewById(R.id.days);
		// The strip must hold five day cells, and the second must show a temperature.
		assertEquals(5, days.getChildCount());
		assertTrue(hasNumber(((TextView) days.getChildAt(1).findViewById(R.id.day_temperature)).getText().toString()));
		// HourlyForecastBuilder's cells show the place's forecast; a tap on one opens the main screen at its hour.
		View hour = ((ViewGroup) widgets.getViewFor(forecast).findViewById(R.id.hours)).getChildAt(2);
		hour.performClick();
		Intent atHour = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainProxyActivity.class.getName(), atHour.getComponent().getClassName());
		Location london = YoHost.getInstance().getWidgetManager().getController(forecast).getLocationHolder().getLocation();
		// The expected value is rebuilt from the intent's "time" extra. It is parsed, shifted to
		// GMT by the place's time zone, and looked up in the forecast; the next line formats it
		// with the current units and a degree sign, and the cell must match exactly.
		float t = london.weather.forecast.findTemperatureForGmt(DateUtil.subtractHours(DateUtil.parseDateAlt(atHour.getStringExtra("time")), london.getInfo().getTimeZone()));
		assertEquals(WeatherPrefs.getInstance().formatValue("temperature", t, false) + "°", ((TextView) hour.findViewById(R.id.hour_temperature)).getText().toString());
		assertTrue(text(widgets, ids[3], R.id.humidity).matches("Humidity \\d+%"));
		assertTrue(text(widgets, ids[3], R.id.feels_like).matches("Feels like -?\\d+°"));
		assertTrue(text(widgets, ids[4], R.id.clock).matches(".*\\d:\\d\\d.*"));
		assertTrue(text(widgets, ids[5], R.id.clock).matches(".*\\d:\\d\\d.*"));

		// "Bold font" on: the small clock shows its bold layout, and once it is tall enough the 58 bold one.
		YoHost.getInstance().getModel().getWidgetManager().boldFont = true;
		// An empty Bundle carries no size, so the small clock must take its plain bold layout.
		update(widgets, ids[5], new Bundle());
		assertEquals(Typeface.BOLD, ((TextView) widgets.getViewFor(ids[5]).findViewById(R.id.clock)).getTypeface().getStyle());
		Bundle tall = new Bundle();
		// A minimum width of 300 and a maximum height of 100 are what the test uses as tall
		// enough; the weather icon's height must then equal small_clock_widget_min_big_height.
		tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
		tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 100);
		update(widgets, ids[5], tall);
		assertEquals(Typeface.BOLD, ((TextView) widgets.getViewFor(ids[5]).findViewById(R.id.clock)).getTypeface().getStyle());
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height),
				widgets.getViewFor(ids[5]).findViewById(R.id.weather_icon).getLayoutParams().height);

		// At 23:07 in London (a winter day) the 12-hour clock shows 11:07 pm.
		DateUtil.setFixedTime(Instant.parse("2026-01-15T23:07:00Z").toEpochMilli());
		TestHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return "11:07".equals(text(widgets, ids[4], R.id.clock));
		});
		assertEquals("11:07", text(widgets, ids[4], R.id.clock));
		assertEquals(View.VISIBLE, widgets.getViewFor(ids[4]).findViewById(R.id.ampm).getVisibility());
		assertEquals("pm", text(widgets, ids[4], R.id.ampm));

		// A tap on a widget opens the app at the widget's place.
		widgets.getViewFor(nano).findViewById(R.id.widget_container).performClick();
		// The activity start may come from posted work, so the test peeks until one is recorded
		// before taking it.
		TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainProxyActivity.class.getName(), opened.getComponent().getClassName());
		// No place was chosen for the nano widget, so the tap must open the app at "#home".
		assertEquals("#home", opened.getStringExtra("locationId"));

		// The home screen removes a widget it never set up together with the nano one: the nano goes.
		widgets.getAppWidgetProviderFor(nano).onDeleted(RuntimeEnvironment.getApplication(), new int[] {999, nano});
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(YoHost.getInstance().getWidgetManager().getController(nano));
	}

	/**
	 * The home screen gives the widget its size and updates it.
	 */
	private static void update(ShadowAppWidgetManager widgets, int id, Bundle options) {
		// The options are stored on the manager before onUpdate, so the provider's rebuild sees
		// the new size.
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		manager.updateAppWidgetOptions(id, options);
		widgets.getAppWidgetProviderFor(id).onUpdate(RuntimeEnvironment.getApplication(), manager, new int[] {id});
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean hasNumber(String text) {
		// Any digit anywhere counts, so both "12°" and "-3" pass.
		return text.matches(".*\\d.*");
	}

	private static String text(ShadowAppWidgetManager widgets, int id, int viewId) {
		View view = widgets.getViewFor(id).findViewById(viewId);
		return ((TextView) view).getText().toString();
	}
}
