/*
 * Robolectric test that drives the main screen through its own UI. It opens the overflow menu,
 * clicks the surprise item and picks "football" from the newest dialog's list. It then waits for
 * the sleep controller to hold a game and checks that the game is attached to a parent. Last, it
 * waits until the score text inside the game's bottomLeft container is no longer "0".
 */
package app.norvatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import yo.host.ui.NoWallpaperImage;

import android.app.Dialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.texture.text.TextField;
import yo.activity.HudTouch;
import yo.activity.MainScreen;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;

/**
 * The overflow menu's surprise button offers "Football"; choosing it starts the football
 * game over the main screen, a ball falls onto the shoe and the score under the game counts the
 * kicks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = {MainScreen.GlThreadOnMainLooper.class, NoWallpaperImage.class})
public class FootballGameTest {
	private LocalServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void footballStartsAndCountsTheScore() throws Exception {
		server = TestHost.load();
		MainScreen screen = MainScreen.open();
		HudTouch.openOverflowMenu(screen).getContentView().findViewById(R.id.surprise).performClick();
		// The surprise choices appear as a dialog, so the most recently shown dialog is the one
		// taken.
		Dialog surprises = ShadowDialog.getLatestDialog();
		HudTouch.chooseListItem(surprises.findViewById(R.id.list), "football");
		// The game starts on a later frame, not during the click, so frames run until getGame
		// returns one.
		screen.frameUntil(() -> screen.app.getSleepController().getGame() != null);
		FootballGame game = (FootballGame) screen.app.getSleepController().getGame();
		assertNotNull("the game starts", game);
		assertTrue("the game is shown over the HUD", game.parent != null);
		// Found by child names: renaming bottomLeft or score in the game makes this lookup fail
		// and breaks the test.
		TextField score = (TextField) ((DisplayObjectContainer) game.getChildByName("bottomLeft")).getChildByName("score");
		// Kicks are counted over frames, so frames run until the score text changes from "0".
		screen.frameUntil(() -> !"0".equals(score.getText()));
		// parseInt also fails the test if the score text is not a number.
		assertTrue("score " + score.getText(), Integer.parseInt(score.getText()) > 0);
	}
}
