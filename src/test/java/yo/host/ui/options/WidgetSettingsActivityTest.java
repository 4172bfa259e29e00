/*
 * Installs the Launcher shadow for AppWidgetManager and turns on pin support, then drives the
 * widget settings screen through its create button, the kind dialog, the pinned widget and the
 * saved options. The create button is found as the last child of the config section's parent, and
 * its id and visibility are checked before it is clicked. After the kind is picked, the main
 * looper is idled so the pin and the toast have happened before the checks. The bold-font check
 * reads the options file from disk, so it proves the value was written out, not only held in
 * memory.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.ui.NoWallpaperImage;
import yo.lib.model.repository.Options;
import yo.widget.forecast.ForecastWidgetProvider;

/**
 * On the widget settings screen, with a launcher that pins widgets, the user taps "Create
 * Widget", picks "Forecast" among the six kinds; the launcher gets a forecast widget and the user
 * is told it has been added; the appearance changed there (bold font) is saved when the screen
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {NoWallpaperImage.class, WidgetSettingsActivityTest.Launcher.class})
public class WidgetSettingsActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Robolectric's launcher fails on an update for an id that no widget has; Android ignores it
	 * (the screen's widget preview updates under such an id).
	 */
	@Implements(AppWidgetManager.class)
	public static class Launcher extends ShadowAppWidgetManager {
		@Implementation
		@Override
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			if (getAppWidgetInfo(appWidgetId) != null) super.updateAppWidget(appWidgetId, views);
		}
	}

	@Test
	public void createsAForecastWidgetOnTheHomeScreen() throws Exception {
		AppWidgetManager launcher = AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
		// Pin support is switched on before the screen is built; the create button is then
		// expected to be visible and the picked kind to be pinned.
		shadowOf(launcher).setRequestPinAppWidgetSupported(true);
		ActivityController<WidgetSettingsActivity> settings = Robolectric.buildActivity(WidgetSettingsActivity.class).setup();
		WidgetSettingsActivity activity = settings.get();
		ViewGroup screen = (ViewGroup) activity.findViewById(R.id.config_section).getParent();
		View create = screen.getChildAt(screen.getChildCount() - 1);
		assertEquals(R.id.create_widget_button, create.getId());
		assertEquals(View.VISIBLE, create.getVisibility());
		create.performClick();

		AlertDialog kinds = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(6, kinds.getListView().getAdapter().getCount());
		// Item 2 of the six is taken as the forecast kind. The count below confirms it: exactly
		// one widget must exist for ForecastWidgetProvider.
		shadowOf(kinds).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();

		ComponentName forecast = new ComponentName(activity, ForecastWidgetProvider.class);
		assertEquals(1, launcher.getAppWidgetIds(forecast).length);
		assertEquals("The widget has been added to Home Screen", ShadowToast.getTextOfLatestToast());

		// the widgets' bold font, switched on here, is saved in the options when the screen closes
		activity.findViewById(R.id.bold_font).performClick();
		// Pause and stop trigger the save, and the file is polled until it shows the flag.
		settings.pause().stop();
		TestHost.idleUntil(WidgetSettingsActivityTest::savedBoldFont);
		assertTrue(savedBoldFont());
	}

	private static boolean savedBoldFont() {
		// Any failure, such as a missing file, unparsable JSON or a missing widgets object or
		// boldFont key, counts as false, so the wait keeps polling instead of throwing while the
		// file is not yet written.
		try {
			return new JSONObject(new String(Files.readAllBytes(Options.getFile().toPath()), StandardCharsets.UTF_8)).getJSONObject("widgets").getBoolean("boldFont");
		} catch (Exception e) {
			return false;
		}
	}
}
