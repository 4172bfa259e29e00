package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.NotificationPrefs;
import yo.host.options.SoundVolume;

/**
 * J29: the settings hub stores the sound level the user sets when it is left, and opens its
 * screens: "Notifications" (whose status-bar switch is stored when left), "About" (the version) and
 * "Advanced", whose "Weather radar" result the hub hands on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class)
public class SettingsActivityTest {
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
	public void storesTheSoundLevelAndOpensItsScreens() {
		ActivityController<SettingsActivity> hub = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) hub.get().getContentFragment();
		((SoundPreference) settings.findPreference("sound")).setLevel(35);

		settings.findPreference("notification").performClick();
		Intent opened = shadowOf(hub.get()).getNextStartedActivity();
		assertEquals(NotificationSettingsActivity.class.getName(), opened.getComponent().getClassName());
		boolean wasEnabled = NotificationPrefs.isEnabled();
		ActivityController<NotificationSettingsActivity> notifications = Robolectric.buildActivity(NotificationSettingsActivity.class, opened).setup();
		SwitchPreferenceCompat statusBar = (SwitchPreferenceCompat) ((BaseSettingsFragment) notifications.get().getContentFragment()).getPreferenceScreen().getPreference(0);
		assertEquals("Temperature in Status Bar", statusBar.getTitle().toString());
		statusBar.performClick();
		notifications.pause();
		assertEquals(!wasEnabled, NotificationPrefs.isEnabled());

		settings.findPreference("about").performClick();
		opened = shadowOf(hub.get()).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
		CharSequence version = ((BaseSettingsFragment) about.getContentFragment()).getPreferenceScreen().getPreference(0).getSummary();
		assertEquals("Version 6.1", version.toString());

		settings.findPreference("advanced").performClick();
		opened = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
		AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class, opened).setup().get();
		((BaseSettingsFragment) advanced.getContentFragment()).findPreference("radar").performClick();
		assertTrue(advanced.isFinishing());
		shadowOf(hub.get()).receiveResult(opened, shadowOf(advanced).getResultCode(), null);
		assertEquals(5, shadowOf(hub.get()).getResultCode());
		assertTrue(hub.get().isFinishing());

		hub.pause();
		assertEquals(0.35f, SoundVolume.getVolume(), 0.001f);
	}
}
