/*
 * Keeps the fragment only to reach its activity. start does nothing, and openDialog finishes the
 * activity while the fragment is still held and attached. dispose drops the fragment, so later
 * openDialog calls do nothing.
 */
package yo.app.view.ads;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the ad network's exit ad: no ad is ever loaded or shown. The exit dialog the back
 * key opens closes the screen at once, as its exit button would.
 */
public class ExitAdController {
	private Fragment fragment;

	public ExitAdController(Fragment fragment) {
		this.fragment = fragment;
	}

	public void start() {
	}

	public void openDialog() {
		Activity activity = fragment == null ? null : fragment.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	public void dispose() {
		fragment = null;
	}
}
