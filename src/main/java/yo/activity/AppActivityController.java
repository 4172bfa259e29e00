package yo.activity;

import yo.app.AppCore;

/**
 * Every method here is empty; isBusy and isConsentNeeded always report false.
 */
public class AppActivityController {
	public AppActivityController(AppCore appController) {
	}

	public void dispose() {
	}

	public void setTask(StartupTask controllerTask) {
	}

	public void pause() {
	}

	public boolean isBusy() {
		return false;
	}

	public void resume() {
	}

	public boolean isConsentNeeded() {
		return false;
	}

	public void requestConsent() {
	}
}
