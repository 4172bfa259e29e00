/*
 * Gives the main screen one object for update checks, update starts and the store page. Both
 * update calls answer through the callback at once, on the caller's thread and before they return,
 * always with the same kind of error. The fragment is held only for opening the store page and is
 * dropped by dispose.
 */
package yo.activity;

import rs.lib.DebugLog;
import rs.lib.LibException;

/**
 * The main screen's app update helper. Google Play's in-app update service is not part of this
 * build, so every in-app check and update answers with an error, and the callers fall back to the
 * store page (MainFragment.openStoreLink()).
 */
public class AppUpdateController {
	private MainFragment fragment;

	public interface Callback {
		void onResult(LibException error);
	}

	public AppUpdateController(MainFragment fragment) {
		this.fragment = fragment;
	}

	public void dispose() {
		fragment = null;
	}

	/**
	 * A downloaded flexible update would be installed here; with no in-app update service there is
	 * none.
	 */
	public void checkInstallStatus() {
	}

	/**
	 * type 0 is a flexible update, 1 an immediate one. The callback gets null on success, else the
	 * error.
	 */
	public void checkUpdate(int type, Callback callback) {
		// The error has the id inAppUpdateUnavailable and the type in its message, so type 1 ends
		// with "type=1".
		callback.onResult(createUnavailableError(type));
	}

	public void startUpdate(int type, Callback callback) {
		callback.onResult(createUnavailableError(type));
	}

	public void openStorePage() {
		// Does nothing after dispose, since the fragment reference is cleared then.
		if (fragment != null) fragment.openStoreLink();
	}

	/**
	 * Result of the update flow started with request code 18.
	 */
	public void onActivityResult(int resultCode) {
		// The result code is logged and nothing else happens.
		DebugLog.logDebugTagged("AppUpdateController", "onActivityResult: resultCode=" + resultCode);
	}

	private static LibException createUnavailableError(int type) {
		return new LibException("inAppUpdateUnavailable", "In-app update is not available, type=" + type);
	}
}
