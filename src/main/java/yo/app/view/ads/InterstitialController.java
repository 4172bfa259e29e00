/*
 * requestShow is empty, so callers get neither an ad nor any callback.
 */
package yo.app.view.ads;

/**
 * Stand-in for the ad network's interstitial: no ad is ever loaded or shown.
 */
public class InterstitialController {
	public void requestShow() {
	}
}
