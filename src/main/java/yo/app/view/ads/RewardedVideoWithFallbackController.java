/*
 * Ignores its activity and both owners. show dispatches the FinishEvent synchronously, so onFinish
 * listeners run inside the show call and must be added before it.
 */
package yo.app.view.ads;

import android.app.Activity;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

/**
 * Stand-in for the ad network's rewarded video with an interstitial fallback: no ad is ever
 * shown, so every show() finishes at once, unsuccessful.
 */
public class RewardedVideoWithFallbackController {
	public final Signal<Event> onFinish = new Signal<>();

	public RewardedVideoWithFallbackController(Activity activity, RewardedVideoOwner rewardedVideoOwner, InterstitialOwner interstitialOwner) {
	}

	public void show() {
		onFinish.dispatch(new FinishEvent(false));
	}

	public void dispose() {
	}

	public static class FinishEvent extends Event {
		/**
		 * Always false for the events sent by show here.
		 */
		public final boolean success;

		public FinishEvent(boolean success) {
			super("finish");
			this.success = success;
		}
	}
}
