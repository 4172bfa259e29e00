/*
 * Robolectric test that fixes the clock, sets London's landscape to the town landscape and opens
 * the main screen. It finds the egg widget in the bottom bar and the widget's count text. It also
 * finds the egg named egg2 anywhere in the landscape with a recursive name search. Once the wait
 * screen hides, it taps the centre of the egg's shape in global coordinates and waits for the
 * count to drop by one. The fixed time is cleared after the test.
 */
package app.worldcup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import localserver.LocalServer;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.texture.TexturedShape;
import rs.lib.texture.text.TextField;
import rs.lib.time.DateUtil;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.location.LocationInfoCollection;

/**
 * On Easter day the egg hunt is on: the main screen's bottom bar shows the egg widget with
 * the ten eggs still missing, an egg hides behind the house of the town landscape, and tapping it
 * finds it: the widget counts nine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class EggHuntWidgetTest {
	/** Easter Sunday 2026, noon in London. */
	private static final long EASTER_2026 = 1775390400000L;
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
		// DateUtil keeps the fixed time in static state, so it is reset here; otherwise later
		// tests in the same process would still see it.
		DateUtil.setFixedTime(DateUtil.INVALID_TIME);
	}

	@Test
	public void tappingTheHiddenEggFindsIt() throws Exception {
		DateUtil.setFixedTime(EASTER_2026);
		server = TestHost.load();
		// Set before MainScreen.open so the screen starts with this landscape.
		LocationInfoCollection.geti().get(TestHost.LONDON).setLandscapeId("com.yowindow.town");
		MainScreen screen = MainScreen.open();
		EggHuntModel hunt = screen.app.getView().hud.stage.getModel().eggHuntModel;
		assertTrue("the hunt is on at Easter", hunt.isEnabled());
		EggHuntWidget widget = findWidget(screen.app.getView().hud.getBottomBar());
		assertNotNull("the egg widget is in the bottom bar", widget);
		TextField count = findText(widget);
		assertEquals("10", count.getText());

		EggActor egg = (EggActor) find(screen.app.getView().hud.stage.getLandscape(), "egg2");
		assertNotNull("an egg hides in the landscape", egg);
		TexturedShape shape = (TexturedShape) egg.getChildAt(0);
		// The tap is sent only after the wait screen is no longer visible.
		screen.frameUntil(() -> !screen.app.getView().waitScreen.isVisible());
		// Aims at the middle of the egg's first child in local coordinates, which localToGlobal
		// converts to screen coordinates. For example, a 40 by 60 shape is tapped at its local
		// point (20, 30).
		HudTouch.tapAt(screen, shape.localToGlobal(new Point2(shape.getWidth() / 2, shape.getHeight() / 2)));
		// Finding the egg takes effect over frames, so frames run until the count reads "9" before
		// the final checks.
		screen.frameUntil(() -> "9".equals(count.getText()));
		assertEquals("9", count.getText());
		assertFalse("the found egg is gone", egg.isVisible());
	}

	/**
	 * Returns the first direct child of the bar that is an EggHuntWidget. It returns null when
	 * there is none, so the caller's assertNotNull reports the miss.
	 */
	private static EggHuntWidget findWidget(WorldCupContainer bar) {
		for (DisplayObject child : bar.getChildren()) {
			if (child instanceof EggHuntWidget) return (EggHuntWidget) child;
		}
		return null;
	}

	/**
	 * Takes the first TextField among the widget's direct children, which the test treats as the
	 * count.
	 */
	private static TextField findText(EggHuntWidget widget) {
		for (DisplayObject child : widget.getChildren()) {
			if (child instanceof TextField) return (TextField) child;
		}
		return null;
	}

	/**
	 * Pre-order depth-first search: each child's name is checked before its own children are
	 * searched. So the first match in that order wins, even if a shallower one comes later.
	 * Returns null when nothing matches.
	 */
	private static DisplayObject find(DisplayObjectContainer container, String name) {
		for (DisplayObject child : container.getChildren()) {
			if (name.equals(child.name)) return child;
			if (child instanceof DisplayObjectContainer) {
				DisplayObject found = find((DisplayObjectContainer) child, name);
				if (found != null) return found;
			}
		}
		return null;
	}
}
