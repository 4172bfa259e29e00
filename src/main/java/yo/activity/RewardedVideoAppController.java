package yo.activity;

import yo.app.AppCore;
import yo.app.PermissionResultCallback;
import yo.app.view.ads.RewardedVideoOwner;

/**
 * Keeps the owning fragment in fragmentActivity and sends permission requests and results to it.
 */
public class RewardedVideoAppController extends AppCore {
	private RewardedVideoOwner rewardedVideoOwner;

	public RewardedVideoAppController(MainFragment activity) {
		super(activity.getActivity(), "app");
		fragmentActivity = activity;
	}

	@Override
	public void dispose() {
		super.dispose();
		// The fragment reference is dropped after super.dispose(), so permission calls after this
		// point will fail.
		fragmentActivity = null;
		if (rewardedVideoOwner != null) {
			rewardedVideoOwner.dispose();
			rewardedVideoOwner = null;
		}
	}

	@Override
	protected void onLoaded() {
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		((MainFragment)fragmentActivity).requestPermissions(permissions, callback);
	}

	@Override
	public void requestStoragePermission(PermissionResultCallback callback) {
		((MainFragment)fragmentActivity).requestStoragePermission(callback);
	}

	@Override
	public void onPermissionResult(int requestCode) {
		((MainFragment)fragmentActivity).openActivityFor(requestCode);
	}

	/**
	 * Creates the rewarded video owner the first time it is asked for, then returns the same one
	 * until dispose.
	 */
	public RewardedVideoOwner onHostReadyCheck() {
		if (rewardedVideoOwner == null) {
			rewardedVideoOwner = new RewardedVideoOwner(this);
		}
		return rewardedVideoOwner;

	}
}
