/*
 * Drives the settings screens under Robolectric against the local server that setUp gets from
 * TestHost.load and tearDown stops after each test. The framework starts no screen itself: each
 * started intent is popped off the starter's shadow and built into a real activity with
 * Robolectric.buildActivity, so the test controls every lifecycle step. A screen's pause is what
 * stores its values. The advanced helper carries results back up by hand, from the finished
 * activity to the hub and then to the main screen, and runs one frame so the main screen acts on
 * them.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import localserver.LocalServer;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.ui.NoWallpaperImage;
import yo.host.options.NotificationPrefs;
import yo.host.options.SoundVolume;

/**
 * The settings hub, opened from the main screen's menu, stores the sound level the user sets
 * when it is left, and opens its screens: "Notifications" (whose status-bar switch is stored when
 * left), "About" (the version) and "Advanced", whose rows the hub hands on to the main screen: "Report
 * issue" opens a report mail, "Add widget to Home Screen" the widget picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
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
	public void storesTheSoundLevelAndOpensItsScreens() throws Exception {
		// The hub is reached through the main screen's menu, so it is started for result with the
		// main screen's own intent; getNextStartedActivityForResult pops that start off the
		// shadow's queue.
		MainScreen screen = MainScreen.open();
		HudTouch.chooseMenuItem(screen, "Settings");
		Intent fromMain = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		ActivityController<SettingsActivity> hub = Robolectric.buildActivity(SettingsActivity.class, fromMain).setup();
		// The cast assumes the hub's content is SettingsFragment. The level set on the next line
		// is checked only after the hub's pause further down, where 35 is expected back as 0.35.
		SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) hub.get().getContentFragment();
		((SoundPreference) settings.findPreference("sound")).setLevel(35);

		settings.findPreference("notification").performClick();
		Intent opened = shadowOf(hub.get()).getNextStartedActivity();
		assertEquals(NotificationSettingsActivity.class.getName(), opened.getComponent().getClassName());
		// The switch's state before the click is read so the check holds whichever way it starts:
		// the click flips it, and after pause the stored value must be the opposite.
		boolean wasEnabled = NotificationPrefs.isEnabled();
		ActivityController<NotificationSettingsActivity> notifications = Robolectric.buildActivity(NotificationSettingsActivity.class, opened).setup();
		// Row 0 is taken by position and its title is then checked, so a reordering of the
		// notification rows fails here instead of flipping some other switch.
		SwitchPreferenceCompat statusBar = (SwitchPreferenceCompat) ((BaseSettingsFragment) notifications.get().getContentFragment()).getPreferenceScreen().getPreference(0);
		assertEquals("Temperature in Status Bar", statusBar.getTitle().toString());
		statusBar.performClick();
		// Pausing stores the switch, so the check below must come after it.
		notifications.pause();
		assertEquals(!wasEnabled, NotificationPrefs.isEnabled());

		settings.findPreference("about").performClick();
		opened = shadowOf(hub.get()).getNextStartedActivity();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
		CharSequence version = ((BaseSettingsFragment) about.getContentFragment()).getPreferenceScreen().getPreference(0).getSummary();
		assertEquals("Version 6.1", version.toString());

		// Pausing the hub stores the sound level set at the start, compared with a tolerance of
		// 0.001.
		hub.pause();
		assertEquals(0.35f, SoundVolume.getVolume(), 0.001f);

		advanced(screen, hub, "Report issue");
		// The main screen starts a wrapper intent whose EXTRA_INTENT holds the mail intent, so the
		// action and subject are read from the inner one; the subject doubles as the failure
		// message.
		Intent mail = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Report"));

		// The first hub finished inside advanced, so a fresh hub is opened from the menu the same
		// way before the second row.
		HudTouch.chooseMenuItem(screen, "Settings");
		fromMain = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		advanced(screen, Robolectric.buildActivity(SettingsActivity.class, fromMain).setup(), "Add widget to Home Screen");
		// The widget picker appears as an alert dialog on the main screen, not as a started
		// activity.
		assertEquals("Select a widget", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * Taps "Advanced" in the hub and the row with this title there; the hub hands its result on to
	 * the main screen.
	 */
	private static void advanced(MainScreen screen, ActivityController<SettingsActivity> hub, String title) {
		// Exactly two rows are expected. The loop clicks every row whose title matches, so a title
		// that matches nothing leaves the advanced screen unfinished and the isFinishing check
		// fails.
		SettingsActivity.SettingsFragment settings = (SettingsActivity.SettingsFragment) hub.get().getContentFragment();
		settings.findPreference("advanced").performClick();
		Intent opened = shadowOf(hub.get()).getNextStartedActivityForResult().intent;
		AdvancedActivity advanced = Robolectric.buildActivity(AdvancedActivity.class, opened).setup().get();
		PreferenceScreen rows = ((BaseSettingsFragment) advanced.getContentFragment()).getPreferenceScreen();
		assertEquals(2, rows.getPreferenceCount());
		for (int i = 0; i < rows.getPreferenceCount(); i++) {
			if (title.equals(rows.getPreference(i).getTitle().toString())) rows.getPreference(i).performClick();
		}
		assertTrue(advanced.isFinishing());
		// The advanced screen's result code goes to the hub with no data, and that must make the
		// hub finish too. The hub's own result then goes to the main screen under the intent the
		// hub was started with.
		shadowOf(hub.get()).receiveResult(opened, shadowOf(advanced).getResultCode(), null);
		assertTrue(hub.get().isFinishing());
		shadowOf(screen.activity).receiveResult(hub.get().getIntent(), shadowOf(hub.get()).getResultCode(), null);
		// One frame lets the main screen act on the result it just received.
		screen.frame();
	}
}
