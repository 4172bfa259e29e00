/*
 * Gives screen activities one base type for their root fragment, with no-op defaults for the
 * callbacks they forward. Subclasses override only the ones they need. The state fields are for
 * subclasses to keep.
 */
package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Root fragment of a screen activity (MainActivity, the TV activity). The activity hands its own
 * callbacks on to it: new intents, window focus, user leave hint, post-resume and back.
 */
public abstract class BaseFragment extends Fragment {
	protected View rootView;
	/**
	 * This class never writes isPaused or isDestroyed; subclasses must set them.
	 */
	protected boolean isPaused;
	protected boolean isDestroyed;

	public boolean isPaused() {
		return isPaused;
	}

	public boolean isDestroyed() {
		return isDestroyed;
	}

	public FragmentActivity getMainActivity() {
		// Null while the fragment is not attached to an activity.
		return getActivity();
	}

	public void onNewIntent(Intent intent) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onUserLeaveHint() {
	}

	public void onPostResume() {
	}

	/**
	 * Returns true when the fragment consumed back.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
