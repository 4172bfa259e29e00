/*
 * Runs WallpaperSettingsActivity and then the Wallpaper service's engine under Robolectric, with
 * WallpaperTest's GL thread shadow sending the engine's queued GL work to the main looper. The
 * organizer is never really started: the test takes the intent recorded by the Landscape row's
 * click and feeds results back with receiveResult. The first result carries a known landscape id
 * and the second a content URI that cannot be read. After "show_weather" is switched off and the
 * activity stopped, a new engine is built and its renderer is driven frame by frame with
 * frameUntil to see what the wallpaper shows.
 */
package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.wallpaper.settings.WallpaperSettings;

/**
 * The wallpaper's settings as the system's wallpaper picker opens them: the Landscape row
 * shows the home place's landscape as the default; the landscape picked in the organizer becomes
 * the wallpaper's and its row shows it, while one whose file cannot be read changes nothing; with "Show weather" off the wallpaper shows it without the
 * place's weather.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = WallpaperTest.EngineGlThreadOnMainLooper.class)
public class WallpaperSettingsActivityTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.load();
		// London as the location server tells it has no server landscape of its own (the first run's London has one the local server lacks)
		TestHost.idleUntil(() -> !YoHost.getInstance().getRandomLandscapeSettings().resolveLandscapeId("#home").startsWith("http"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void landscapePickedInTheOrganizerBecomesTheWallpapers() throws Exception {
		ActivityController<WallpaperSettingsActivity> settings = Robolectric.buildActivity(WallpaperSettingsActivity.class).setup();
		WallpaperSettingsActivity activity = settings.get();
		TestHost.idleUntil(() -> find(activity.getWindow().getDecorView(), "Landscape") != null);
		TextView summary = summaryOf(find(activity.getWindow().getDecorView(), "Landscape"));
		// Before any pick, the summary must read the home place's landscape name followed by
		// "(Default)".
		assertEquals("Village (Default)", summary.getText().toString());

		View row = find(activity.getWindow().getDecorView(), "Landscape");
		while (!row.isClickable()) row = (View) row.getParent();
		assertTrue(row.performClick());
		// The click must have started an activity for result. The shadow records it instead of
		// launching it, and its intent is reused for both results sent back below.
		ShadowActivity.IntentForResult organizer = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.intent.getComponent().getClassName());

		shadowOf(activity).receiveResult(organizer.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.town"));
		// The summary changes only after the picked landscape has been handled, so the test waits
		// on the summary text before checking the saved id.
		TestHost.idleUntil(() -> "Town".contentEquals(summaryOf(find(activity.getWindow().getDecorView(), "Landscape")).getText()));
		assertEquals("com.yowindow.town", WallpaperSettings.getSelectedLandscapeId());
		assertEquals("Town", summaryOf(find(activity.getWindow().getDecorView(), "Landscape")).getText().toString());
		// a landscape file that cannot be read: the wait closes and Town stays
		shadowOf(activity).receiveResult(organizer.intent, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "content://yo.app.none/landscape.yla"));
		// The dialog must already be showing right after the result arrives, and once it has gone
		// the saved selection must still be the Town id.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TestHost.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("com.yowindow.town", WallpaperSettings.getSelectedLandscapeId());

		// "Show weather" switched off: the wallpaper shows its landscape without the place's weather
		((PreferenceFragmentCompat) activity.getContentFragment()).findPreference("show_weather").performClick();
		// The engine is made only after the settings screen has stopped, so it starts with the
		// preference already off.
		settings.pause().stop();
		Wallpaper.Engine engine = (Wallpaper.Engine) Robolectric.buildService(Wallpaper.class).create().get().onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		// There is no real GL surface, so the test calls the renderer's surface callbacks itself,
		// with null GL objects and a 1080 by 1920 size.
		GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) engine.getView().renderer;
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
		// Allows up to 20 seconds for the stage host to be made and its landscape loaded; the null
		// check comes first because the host starts out absent.
		frameUntil(renderer, () -> engine.getView().stageHost != null && engine.getView().stageHost.getStage().getLandscape() != null, 20000);
		// This wait is expected to run its full 5 seconds, giving weather time to arrive if it
		// would; the assertion after it then checks that weather never appeared.
		frameUntil(renderer, () -> engine.getModel().getMomentModel().weather.have, 5000);
		assertEquals("com.yowindow.town", engine.getView().stageHost.getStage().getLandscape().info.getId());
		assertFalse(engine.getModel().getMomentModel().weather.have);
	}

	/**
	 * Loops until done holds or ms milliseconds pass, and returns quietly on timeout, so callers
	 * assert afterwards. Each pass idles the main looper (which runs GL work posted by the
	 * shadow), draws one frame and sleeps 10 ms so background loading can move on.
	 */
	private static void frameUntil(GLSurfaceView.Renderer renderer, BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			renderer.onDrawFrame(null);
			Thread.sleep(10);
		}
	}

	/**
	 * In the preference row the title and summary share a parent, so the summary is looked up by
	 * android.R.id.summary from the title's parent.
	 */
	private static TextView summaryOf(View title) {
		return ((View) title.getParent()).findViewById(android.R.id.summary);
	}

	/**
	 * Same depth-first search by exact text as in the TV settings test; returns null when nothing
	 * matches.
	 */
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
