/*
 * Checks which guide GuideController chooses on a first launch and that its hint reaches the HUD.
 * The test waits for the controller to pick a guide, checks that it is a TimeSwipeTutorial, moves
 * the main looper's clock past the idle wait, and waits for a HUD button whose label starts with
 * Swipe. It then closes the screen and opens a new one, which must choose the same unfinished
 * tutorial again.
 */
package yo.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.display.DisplayObject;
import rs.lib.gl.control.SkinnedButton;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * The guides, one per launch. On a first launch with a home place, GuideController picks the
 * time swipe tutorial; after five idle seconds its hint shows on the main screen's HUD.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class GuideControllerTest {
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
	public void firstLaunchShowsTheTimeSwipeTutorial() throws Exception {
		MainScreen screen = MainScreen.open();
		GuideController guides = screen.fragment.getGuideController();
		screen.frameUntil(() -> guides.getCurrentGuide() != null);
		assertTrue(String.valueOf(guides.getCurrentGuide()), guides.getCurrentGuide() instanceof TimeSwipeTutorial);

		// idleFor moves the main looper's clock on by six seconds, one more than the five second
		// idle wait, and runs the tasks that come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		screen.frameUntil(() -> hint(screen) != null);
		assertEquals("Swipe the screen to see weather changes over time", hint(screen));

		// closed (Back) while the hint shows, and opened again: the unfinished tutorial is this launch's guide
		screen.close();
		// A fresh screen with its own controller stands for the next launch.
		MainScreen again = MainScreen.open();
		GuideController next = again.fragment.getGuideController();
		again.frameUntil(() -> next.getCurrentGuide() != null);
		assertTrue(String.valueOf(next.getCurrentGuide()), next.getCurrentGuide() instanceof TimeSwipeTutorial);
	}

	/**
	 * Looks only at the HUD's direct children, not nested ones, and returns the text of the first
	 * labelled button starting with Swipe, or null if there is none.
	 */
	private static String hint(MainScreen screen) {
		for (DisplayObject child : screen.app.getView().hud.getChildren()) {
			if (child instanceof SkinnedButton && ((SkinnedButton) child).getLabel() != null) {
				String text = ((SkinnedButton) child).getLabel().getText();
				if (text != null && text.startsWith("Swipe")) return text;
			}
		}
		return null;
	}
}
