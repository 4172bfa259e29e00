/*
 * Runs the two workers in order through EnqueuedWork, which waits for each to be enqueued and then
 * runs it, and then launches the main screen and follows the notice to the organizer. The pending
 * flag must be false before the workers run and true after both have succeeded. For the launch,
 * the tutorial and fun options are set first. The main looper is advanced six seconds, and frames
 * run until the dialog's OK button is enabled.
 */
package yo.host.worker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentManager;
import androidx.work.ListenableWorker;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;
import yo.activity.MainScreen;
import yo.app.R;
import yo.host.TestHost;
import yo.host.YoWindowApplication;
import yo.host.options.GeneralOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.CheckShowcaseVersionTask;
import yo.lib.model.server.LandscapeServer;

/**
 * The periodic showcase check that the host enqueues at start runs for a user who installed the
 * app before the showcase came: CheckShowcaseVersionWorker brings the showcase cache up to the
 * landscape server's, then CheckNewLandscapesWorker finds its groups new and leaves the "new
 * landscapes added" notice pending for the next launch. There its dialog's Try highlights the
 * landscape button, and one tap on it opens the organizer scrolled to the new landscapes and marks
 * home's landscapes notified.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = YoWindowApplication.class, shadows = MainScreen.GlThreadOnMainLooper.class)
public class CheckShowcaseVersionWorkerTest {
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
	public void leavesTheNewLandscapesNoticePending() throws Exception {
		assertFalse(GeneralOptions.getBooleanOption("new_landscapes_notification_pending", false));
		// the app was installed by a version from before the showcase (644), so its groups are new
		GeneralOptions.setInstallVersionCode(643);
		// The static field on CheckShowcaseVersionTask is set to the same install version as the
		// stored option, before either worker runs.
		CheckShowcaseVersionTask.ourInstallVersionCode = 643;
		// Each run waits until the worker is enqueued and must end in Success.
		assertTrue(EnqueuedWork.run(CheckShowcaseVersionWorker.class) instanceof ListenableWorker.Result.Success);
		assertTrue(EnqueuedWork.run(CheckNewLandscapesWorker.class) instanceof ListenableWorker.Result.Success);
		assertTrue(GeneralOptions.getBooleanOption("new_landscapes_notification_pending", false));

		// the next launch, tutorials done, no holiday guide: the notice's dialog, Try, then one tap on the highlighted landscape button
		GeneralOptions.setTutorialComplete(true);
		GeneralOptions.setTutorialInspectorComplete(true);
		GeneralOptions.setTutorialSwipeDownComplete(true);
		GeneralOptions.setFunEnabled(false);
		MainScreen screen = MainScreen.open();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		screen.frameUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).isEnabled());
		// a landscape taken near home that the user was not told of yet
		LandscapeInfo nearHome = LandscapeInfoCollection.geti().get(LandscapeServer.resolvePhotoLandscapeUrl("2002"));
		// The flag is cleared before Try, so the isNotified check below can pass only if the tap
		// on the landscape button marked it.
		nearHome.setNotified(false);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		// One frame after Try lets the highlight take effect before the landscape button is
		// tapped.
		screen.frame();
		screen.tap(screen.app.getView().hud.getMenu().getHudRoot().landscapeButton);
		FragmentManager fragments = screen.fragment.getChildFragmentManager();
		// The organizer is attached as a child fragment of the main screen's fragment, so frames
		// run until that container holds it.
		screen.frameUntil(() -> fragments.findFragmentById(R.id.landscape_organizer_container) != null);
		assertTrue(nearHome.isNotified());
		// The organizer's arguments must carry a scroll-to-landscape entry and the
		// scroll-to-middle flag set to true.
		Bundle args = fragments.findFragmentById(R.id.landscape_organizer_container).getArguments();
		assertTrue(args.containsKey("extra_scroll_to_landscape"));
		assertTrue(args.getBoolean("extra_scroll_to_middle"));
	}
}
