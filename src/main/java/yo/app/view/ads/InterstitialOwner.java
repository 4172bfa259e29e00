/*
 * Every method is empty or returns false, so a caller waiting for a loaded ad never sees one.
 */
package yo.app.view.ads;

import yo.app.AppCore;

/**
 * Stand-in for the ad network's interstitial: no ad is ever loaded, so it is never loading and never
 * loaded.
 */
public class InterstitialOwner {
	public InterstitialOwner(AppCore app) {
	}

	public boolean isLoading() {
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	public void load() {
	}

	public void dispose() {
	}
}
