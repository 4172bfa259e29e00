/*
 * The constructor keeps nothing, and load and dispose are empty, so isLoading and isLoaded stay
 * false for the object's whole life.
 */
package yo.app.view.ads;

import yo.app.AppCore;

/**
 * Stand-in for the ad network's rewarded video: no ad is ever loaded, so it is never loading and never
 * loaded.
 */
public class RewardedVideoOwner {
	public RewardedVideoOwner(AppCore app) {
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
