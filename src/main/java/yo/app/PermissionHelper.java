/*
 * Keeps two maps by request code. callbacks holds the callback waiting for each pending request,
 * and each entry is removed when its result arrives. registered holds callbacks that later
 * requests of the code reuse. Only one of activity and fragment is set, depending on the
 * constructor, and each request goes through that one.
 */
package yo.app;

import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

import rs.lib.util2.ActivityLauncher;

/**
 * Requests runtime permissions through an activity or a fragment and hands the grant results to
 * the callback of the request code. The owner passes its onRequestPermissionsResult calls on.
 */
public class PermissionHelper {
	private Activity activity;
	private Fragment fragment;
	private final HashMap<Integer, PermissionResultCallback> callbacks = new HashMap<>();
	private final HashMap<Integer, PermissionResultCallback> registered = new HashMap<>();

	public PermissionHelper(Activity activity) {
		this.activity = activity;
	}

	public PermissionHelper(Fragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * A second request with the same code replaces the first one's callback.
	 */
	public void requestPermissions(int requestCode, String[] permissions, PermissionResultCallback callback) {
		callbacks.put(requestCode, callback);
		ActivityLauncher.onPermissionsRequested(permissions);
		if (fragment != null) {
			fragment.requestPermissions(permissions, requestCode);
		} else {
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		}
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The callback is removed before it is called, so a new request of the same code made
		// inside the callback stays pending. Results for unknown codes are dropped.
		PermissionResultCallback callback = callbacks.remove(requestCode);
		if (callback != null) {
			callback.onResult(grantResults);
		}
	}

	/**
	 * The callback stays for every later request of the code made with requestPermissions(code, permissions).
	 */
	public void registerCallback(int requestCode, PermissionResultCallback callback) {
		registered.put(requestCode, callback);
	}

	public void requestPermissions(int requestCode, String[] permissions) {
		// Without a registered callback, a null is stored: the request still counts as pending,
		// and its result is dropped.
		requestPermissions(requestCode, permissions, registered.get(requestCode));
	}

	/** A request of the code is waiting for its result. */
	public boolean isRequestPending(int requestCode) {
		return callbacks.containsKey(requestCode);
	}

	/** The code has a registered callback. */
	public boolean isRequestKnown(int requestCode) {
		return registered.containsKey(requestCode);
	}

	public Activity getActivity() {
		// A fragment that is not attached to an activity returns null here.
		if (fragment != null) return fragment.getActivity();
		return activity;
	}

	public void dispose() {
		callbacks.clear();
		registered.clear();
		activity = null;
		fragment = null;
	}
}
