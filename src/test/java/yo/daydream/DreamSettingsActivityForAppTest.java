/*
 * Builds DreamSettingsActivityForApp through its full lifecycle with setup(), then checks that it
 * started an intent with the system's dream-settings action and then finished itself.
 */
package yo.daydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.host.YoWindowApplication;

/**
 * The screensaver's settings as the app's settings open them: they hand over to the system's
 * screensaver settings, where the user picks and starts it, and go away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class DreamSettingsActivityForAppTest {
	@Test
	public void opensTheSystemsScreensaverSettings() {
		DreamSettingsActivityForApp activity = Robolectric.buildActivity(DreamSettingsActivityForApp.class).setup().get();
		// This reads the intent the activity started during setup. If nothing was started, the
		// line fails with a NullPointerException rather than an assertion error.
		assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(activity.isFinishing());
	}
}
