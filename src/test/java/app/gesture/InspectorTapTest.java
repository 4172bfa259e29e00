/*
 * Robolectric test that loads the test host with its local server and opens the main screen. It
 * waits frame by frame until the moment model has weather, then taps the inspector folder and
 * waits for it to open. The folder's texts are printed after the check, and the server is stopped
 * after the test.
 */
package app.gesture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.ui.UiTestStage;
import yo.lib.gl.ui.inspector.InspectorFolder;

/**
 * Tapping the temperature on the main screen opens the inspector with the weather's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class InspectorTapTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void tappingTheTemperatureOpensTheInspector() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		InspectorFolder folder = screen.app.getView().hud.getPanelController().getFolder();
		// Frames run until the weather is loaded, so the closed check and the tap act on a screen
		// with data.
		screen.frameUntil(() -> screen.app.getModel().getMomentModel().weather.have);
		assertFalse(folder.isOpen());

		screen.tap(folder);
		// Opening can take several frames, so frames run until isOpen before the assert.
		screen.frameUntil(folder::isOpen);
		assertTrue(folder.isOpen());
		System.out.println("Inspector: " + UiTestStage.texts(folder.getFullView()));
	}
}
