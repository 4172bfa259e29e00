/*
 * Holds the main fragment for opening the unlock screen; start and onResume do nothing, and
 * dispose drops the fragment.
 */
package yo.activity;

import yo.host.ui.StoreHelper;

/**
 * Subscription offers of the free edition on the main screen (created only when
 * HostModel.isSubscriptionEnabled()). Buying goes through the unlock screen; billing itself is a
 * stand-in that answers unpaid.
 */
public class SubscriptionController {
	private MainFragment fragment;

	public SubscriptionController(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
	}

	public void onResume() {
	}

	public void openSubscription(int purchaseSource) {
		// Needs the fragment, so it must be called before dispose.
		StoreHelper.startUnlock(fragment.getActivity(), purchaseSource);
	}

	public void dispose() {
		fragment = null;
	}
}
