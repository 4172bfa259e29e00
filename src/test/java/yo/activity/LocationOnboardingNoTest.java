/*
 * Follows the ending where the permission is denied and the offered place is rejected. After
 * firstStart and a denied answer, the test waits for LocationConfirmationFragment and clicks its
 * left button. MainScreen.show then waits for the main screen. The test checks that no home id is
 * fixed and runs frames until the header shows the search prompt.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.activity.loading.LocationConfirmationFragment;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoHost;
import yo.host.YoWindowApplication;

/**
 * The first run's third ending: the user refuses the location and answers No to "Is this your
 * location?"; the main screen opens with no home, and its header offers the search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class LocationOnboardingNoTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void noOpensTheMainScreenOnTheSearch() throws Exception {
		server = LocationOnboardingTest.firstStart();
		ActivityController<MainActivity> controller = LocationOnboardingTest.answerThePermission(PackageManager.PERMISSION_DENIED);
		// The confirmation screen shows only after earlier work on the main looper has run, so the
		// test waits for it.
		TestHost.idleUntil(() -> LocationOnboardingTest.content(controller.get()) instanceof LocationConfirmationFragment);
		LocationOnboardingTest.content(controller.get()).getView().findViewById(R.id.left_button).performClick();

		MainScreen screen = MainScreen.show(controller);
		assertNull(YoHost.getInstance().getModel().getLocationManager().getFixedHomeId());
		// The header text is drawn by frames, so frames run until the prompt shows or 20 s pass.
		screen.frameUntil(() -> "Tap to search for a location".equals(MainActivityTest.headerText(screen)));
		assertEquals("Tap to search for a location", MainActivityTest.headerText(screen));
	}
}
