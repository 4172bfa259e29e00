/*
 * Developer helpers run from the main fragment: they log the home location info and its copies,
 * check for an app update, replay the tutorial and open the new landscapes guide. runTests and
 * showTutorial post their work to the app's thread controller. Each posted lambda returns
 * kotlin.Unit.INSTANCE to match the Kotlin function type the post call takes.
 */
package yo.activity;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.util3.DebugFlags;

import yo.activity.guide.GuideController;
import yo.activity.guide.NewLandscapesGuide;
import yo.app.AppCore;
import yo.host.YoHost;
import yo.host.options.OfferPrefs;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class DebugActions {
	private final MainFragment host;

	public DebugActions(MainFragment host) {
		this.host = host;
	}

	public void stop() {

	}

	/**
	 * Home info is logged only when DebugFlags.enabled is set; the posted no-op still runs either
	 * way.
	 */
	public void runTests() {
		if (DebugFlags.enabled) {
			logHomeInfo();
		}
		getApp().getThreadController().post(()->{
			noop();
			return kotlin.Unit.INSTANCE;
		});
	}

	/**
	 * The main fragment's main controller is the AppCore that owns the thread and sleep
	 * controllers used here.
	 */
	private AppCore getApp() {
		return host.getMainController();
	}

	private static void noop() {
	}

	/**
	 * Logs the home location info, its copy and the copy after its content is replaced.
	 */
	private void logHomeInfo() {
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		String homeId = lm.resolveHomeId();
		LocationInfo info = LocationInfoCollection.geti().get(homeId);
		DebugLog.logDebug("info...\n" + info);

		LocationInfo infoClone = info.copy();
		DebugLog.logDebug("infoClone...\n" + infoClone);

		LocationInfo newYork = LocationInfoCollection.geti().get("5128581");
		DebugLog.logDebug("newYorkInfo...\n" + newYork);

		infoClone.setContent(newYork);
		DebugLog.logDebug("newYork.content...\n" + infoClone);
	}

	public void testAppUpdate2() {
		checkAppUpdate(1);
	}

	/**
	 * Logs whatever error the update controller reports back; string concatenation prints a null
	 * error as "null".
	 */
	private void checkAppUpdate(int type) {
		host.getAppUpdateController().checkUpdate(type, (LibException error) -> {
			logUpdateResult(error);
		});
	}

	private static void logUpdateResult(LibException error) {
		DebugLog.logDebug("testAppUpdate(), callback, error=" + error);
	}

	/**
	 * Shows the tutorial once: marks it seen and starts the time swipe tutorial on the app thread.
	 */
	public void showTutorial() {
		OfferPrefs.setFeatureSeen("tutorial");
		getApp().getThreadController().post(()->{
			getApp().getSleepController().getIntroGuide().start();
			return kotlin.Unit.INSTANCE;
		});
	}

	public void openGuide() {
		GuideController guideController = host.getGuideController();
		NewLandscapesGuide g = new NewLandscapesGuide(guideController);
		g.immediate = true;
		g.instant = true;
		g.checkEmpty = true;
		guideController.startGuide2(g);
	}
}
