package yo.tv;

import yo.app.AppCore;
import yo.app.PermissionResultCallback;
import yo.host.ui.StoreHelper;

/**
 * App host for the TV fragment; permission requests are routed to the owning TvFragment, which is
 * stored as fragmentActivity.
 */
public class TvAppHost extends AppCore {
	public TvAppHost(TvFragment activity) {
		super(activity.getActivity(), "tvApp");
		this.fragmentActivity = activity;
	}

	@Override
	public void requestPermissions(String[] permissions, PermissionResultCallback callback) {
		((TvFragment)fragmentActivity).requestAppPermissions(permissions, callback);
	}

	@Override
	protected void onLoaded() {

	}

	@Override
	public void addPermissionCallback(final PermissionResultCallback callback) {
		((TvFragment)fragmentActivity).requestStoragePermission(callback);
	}

	/**
	 * Any permission result, granted or not, opens the unlimited offer in the store.
	 */
	@Override
	public void onPermissionResult(int result) {
		StoreHelper.openUnlimitedInStore(fragmentActivity.getActivity());
	}
}
