/*
 * Opens MiniWidgetConfigurationActivity twice under Robolectric against the local server. The
 * first launch has the configure action but no widget id, and must finish at once with
 * RESULT_CANCELED, without its layout and without registering a widget. The second launch adds id
 * 31, opens the location picker from the place row and answers with RESULT_CANCELED and no data.
 * After that, the shown place must be unchanged and the screen must still be open.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import yo.host.ui.NoWallpaperImage;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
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

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.widget.small.MiniWidgetConfigurationActivity;

/**
 * Harmless mistakes on the configuration screen: opened without a widget id it closes at once
 * and configures nothing; a location picker left with Back keeps the widget's place at Home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = NoWallpaperImage.class)
public class WidgetConfigurationMistakesTest {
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
	public void closesWithoutAWidgetIdAndKeepsHomeWhenThePickerIsLeft() {
		Application app = RuntimeEnvironment.getApplication();
		Intent noId = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, MiniWidgetConfigurationActivity.class);
		Activity closed = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, noId).setup().get();
		assertTrue(closed.isFinishing());
		// The missing create button shows the content view was never set before the activity
		// finished.
		assertNull(closed.findViewById(R.id.create_widget_button));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		// The widget manager must hold no widgets, so nothing was recorded for the missing id.
		assertTrue(YoHost.getInstance().getModel().getWidgetManager().getWidgets().isEmpty());

		// new Intent(noId) copies the action and target class, so the only difference between the
		// two launches is the id.
		Intent configure = new Intent(noId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 31);
		Activity activity = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, configure).setup().get();
		ShadowActivity screen = shadowOf(activity);
		TextView place = activity.findViewById(R.id.location_property).findViewById(R.id.location_name);
		assertEquals("Home (London)", place.getText().toString());
		place.performClick();
		// A cancelled result with a null intent is what leaving the picker with Back delivers, so
		// the screen must cope with having no data.
		screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("Home (London)", place.getText().toString());
		assertFalse(activity.isFinishing());
	}
}
