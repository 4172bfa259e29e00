/*
 * Drives TvSettingsActivity under Robolectric on a television-sized landscape configuration,
 * against the local server that setUp starts and tearDown stops. The test walks the guided-step
 * back stack. It waits for each step fragment to become current, clicks rows by their visible text
 * through click and find, and goes back with popBackStackImmediate. The settings step captured at
 * the start is reused after every pop, so each check depends on the back stack bringing back that
 * same fragment instance.
 */
package yo.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import localserver.LocalServer;
import rs.lib.units.WeatherPrefs;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.SoundVolume;

/**
 * The TV settings open as their steps (Daydream, Units, Weather, Sound); choosing a sound level
 * in the Sound step saves it, and back on the first step the Sound row shows the new level; a unit
 * system picked in the Units step stays in use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, qualifiers = "w960dp-h540dp-land-television")
public class TvSettingsActivityTest {
	/**
	 * A new server is made for each test so every run sees the same served data; tearDown stops it
	 * even when an assertion fails.
	 */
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
	public void choicesMadeInTheStepsShowInTheSettings() throws Exception {
		TvSettingsActivity activity = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
		TestHost.idleUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) instanceof SettingsFragment);
		GuidedStepFragment settings = GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
		// The row with action id 3 must read 50% here and 75% after the Sound step closes, which
		// shows the row is refreshed on return.
		assertEquals("50%", settings.findActionById(3).getDescription());

		click(settings, "Sound");
		TestHost.idleUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) instanceof SoundFragment);
		click(GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()), "75%");
		// The saved volume is a fraction, so the 75% row must store 0.75, checked within 0.001.
		assertEquals(0.75f, SoundVolume.getVolume(), 0.001f);

		// Back as Activity.onBackPressed takes it (Robolectric's shadow of it only finishes)
		assertTrue(activity.getFragmentManager().popBackStackImmediate());
		// This checks identity, not equality: the pop must resume the very step captured before
		// Sound opened, so later clicks on settings reach its live views.
		assertTrue(GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) == settings);
		assertEquals("75%", settings.findActionById(3).getDescription());

		// the Units step opened and closed, then US picked in its unit system step: the Units step
		// opened again shows US in use
		click(settings, "Units");
		TestHost.idleUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) instanceof UnitsSettingsFragment);
		assertTrue(activity.getFragmentManager().popBackStackImmediate());
		click(settings, "Units");
		TestHost.idleUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) instanceof UnitsSettingsFragment);
		click(GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()), "Unit system");
		TestHost.idleUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) instanceof UnitSystemFragment);
		click(GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()), "US");
		// Two pops follow the US click: the first closes the unit system step and the second
		// closes the Units step, landing back on settings.
		assertTrue(activity.getFragmentManager().popBackStackImmediate());
		assertTrue(activity.getFragmentManager().popBackStackImmediate());
		click(settings, "Units");
		TestHost.idleUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()) instanceof UnitsSettingsFragment);
		// Action id 1 of the reopened Units step must describe the US units, and the stored
		// selection must be "us".
		assertEquals("°F, mph, inHg, mi, in", GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager()).findActionById(1).getDescription());
		assertEquals("us", WeatherPrefs.getInstance().getSelectedId());
	}

	/**
	 * Clicks the step's row that shows the title, as a tap on the remote's select key does.
	 */
	private static void click(GuidedStepFragment step, String title) throws InterruptedException {
		// A step can be current before its rows exist in its view, so the lookup runs only once
		// the title can be found.
		TestHost.idleUntil(() -> find(step.getView(), title) != null);
		View row = find(step.getView(), title);
		while (!row.isClickable()) row = (View) row.getParent();
		assertTrue(row.performClick());
		// Idling runs the work the click posted, such as the step change or the saved choice,
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose text equals text
	 * exactly. It returns null when nothing matches, and also for a null view, since instanceof is
	 * false for null.
	 */
	private static View find(View view, String text) {
		// contentEquals compares characters with the CharSequence, so a styled title still
		// matches.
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
