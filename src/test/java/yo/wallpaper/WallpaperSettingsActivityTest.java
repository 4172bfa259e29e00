package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.wallpaper.settings.WallpaperSettings;

/**
 * J36, the wallpaper's settings as the system's wallpaper picker opens them: the Landscape row
 * shows the home place's landscape as the default; the landscape picked in the organizer becomes
 * the wallpaper's and its row shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class WallpaperSettingsActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// London as the location server tells it has no server landscape of its own (the first run's London has one the local server lacks)
		TestHost.idleUntil(() -> !YoHost.getInstance().getDataFetcher().resolveLandscapeId("#home").startsWith("http"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void landscapePickedInTheOrganizerBecomesTheWallpapers() throws Exception {
		WallpaperSettingsActivity activity = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup().get();
		TestHost.idleUntil(() -> find(activity.getWindow().getDecorView(), "Landscape") != null);
		TextView summary = summaryOf(find(activity.getWindow().getDecorView(), "Landscape"));
		assertEquals("Village (Default)", summary.getText().toString());

		View row = find(activity.getWindow().getDecorView(), "Landscape");
		while (!row.isClickable()) row = (View) row.getParent();
		assertTrue(row.performClick());
		ShadowActivity.IntentForResult organizer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.intent.getComponent().getClassName());

		shadowOf(activity).receiveResult(organizer.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.town"));
		TestHost.idleUntil(() -> "Town".contentEquals(summaryOf(find(activity.getWindow().getDecorView(), "Landscape")).getText()));
		assertEquals("com.yowindow.town", WallpaperSettings.getSelectedLandscapeId());
		assertEquals("Town", summaryOf(find(activity.getWindow().getDecorView(), "Landscape")).getText().toString());
	}

	private static TextView summaryOf(View title) {
		return ((View) title.getParent()).findViewById(android.R.id.summary);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
