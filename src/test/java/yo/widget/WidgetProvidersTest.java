package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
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
import yo.activity.MainProxyActivity;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.widget.clock.ClockSmallWidgetProvider;
import yo.widget.clock.ClockWidgetProvider;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * J34: the home screen adds each of the six widgets (mini, nano, forecast, inspector, clock, small
 * clock) through its provider's onUpdate; they show the home place; a widget's refresh button reloads
 * its weather, which every widget of the place then shows (temperature, the forecast strip's days,
 * the inspector's details, the clocks' time); a tap on a widget opens the app at its place through
 * MainProxyActivity.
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
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
	}

	@Test
	public void eachWidgetShowsThePlacesWeatherAndATapOpensTheApp() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int[] ids = {
				widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout),
				widgets.createWidget(NanoWidgetProvider.class, R.layout.nano_widget_layout),
				widgets.createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout),
				widgets.createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout),
				widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout),
				widgets.createWidget(ClockSmallWidgetProvider.class, R.layout.clock_small_widget_layout)};
		int nano = ids[1], forecast = ids[2];
		TestHost.idleUntil(() -> "London".equals(text(widgets, forecast, R.id.location_name)));

		// The forecast widget's refresh button reloads the place's weather and forecast; every widget
		// of the place shows it (the refreshing widget once its refresh spin has run to a whole second).
		assertEquals(View.VISIBLE, widgets.getViewFor(forecast).findViewById(R.id.controls).getVisibility());
		widgets.getViewFor(forecast).findViewById(R.id.btn_refresh).performClick();
		TestHost.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return Arrays.stream(ids).allMatch(id -> hasNumber(text(widgets, id, R.id.temperature)));
		});
		for (int id : ids) {
			assertTrue(widgets.getAppWidgetProviderFor(id).getClass().getSimpleName(), hasNumber(text(widgets, id, R.id.temperature)));
			if (id != nano) assertEquals("London", text(widgets, id, R.id.location_name));
		}
		ViewGroup days = widgets.getViewFor(forecast).findViewById(R.id.days);
		assertEquals(5, days.getChildCount());
		assertTrue(hasNumber(((TextView) days.getChildAt(1).findViewById(R.id.day_temperature)).getText().toString()));
		assertTrue(text(widgets, ids[3], R.id.humidity).matches("Humidity \\d+%"));
		assertTrue(text(widgets, ids[3], R.id.feels_like).matches("Feels like -?\\d+°"));
		assertTrue(text(widgets, ids[4], R.id.clock).matches(".*\\d:\\d\\d.*"));
		assertTrue(text(widgets, ids[5], R.id.clock).matches(".*\\d:\\d\\d.*"));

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
		TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainProxyActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("#home", opened.getStringExtra("locationId"));
	}

	private static boolean hasNumber(String text) {
		return text.matches(".*\\d.*");
	}

	private static String text(ShadowAppWidgetManager widgets, int id, int viewId) {
		View view = widgets.getViewFor(id).findViewById(viewId);
		return ((TextView) view).getText().toString();
	}
}
