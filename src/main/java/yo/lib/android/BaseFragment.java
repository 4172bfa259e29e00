/*
 * Base for fragments hosted by BaseActivity that build their view only if the host's RequestLoader
 * was absent or loaded when the fragment was created. Otherwise onCreateView returns no view and
 * onViewDestroyed is skipped. The callbacks signal hands the fragment to its listeners on each
 * attach and is cleared on destroy. BaseActivity consults isBackEnabled when it restores the
 * fragment and handleBackPressed on back presses.
 */
package yo.lib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import rs.lib.DebugLog;
import rs.lib.signal.Signal;

public abstract class BaseFragment extends Fragment {

	public static boolean debugLogging = false; 
	public Signal<Fragment> callbacks = new Signal<Fragment>();
	/**
	 * Computed once in onCreate and never refreshed, so a fragment created before loading finished
	 * stays without content.
	 */
	private boolean ready;
	private String logTag;
	private boolean optionsMenuEnabled;
	private boolean active = true;

	public BaseFragment() {
		super();
		logTag = getClass().getSimpleName();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onCreate");
		// The host must be a BaseActivity, since isActivityReady casts getActivity() to it.
		ready = isActivityReady();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onAttach");
		// The fragment reports itself to the listeners on every attach; the listeners are cleared
		// only in onDestroy.
		callbacks.dispatch(this);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onCreateView");
		
		View view = null;

		if (ready) {
			// The options-menu flag is applied only here, so setOptionsMenuEnabled must be called
			// before the view is created to take effect.
			setHasOptionsMenu(optionsMenuEnabled);
			view = createContentView(inflater, container, savedInstanceState);
		}

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onResume");
	}

	@Override
	public void onPause() {
		
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onStop");
		super.onStop();
	}

	@Override
	public final void onDestroy() {
		
		if (debugLogging) DebugLog.logDebugTagged(logTag, "onDestroy");
		// onViewDestroyed runs only for fragments that were ready, which are the ones that built a
		// content view.
		if (ready) onViewDestroyed();
		callbacks.clear();
		super.onDestroy();
	}

	public void onViewDestroyed () {
		
	}

	public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	private boolean isActivityReady() {
		BaseActivity activity = (BaseActivity)getActivity();
		return activity != null && (activity.getReadyState() == null || activity.getReadyState().isLoaded());
	}
	
	/**
	 * These helpers use getActivity() directly, so they must only be called while the fragment is
	 * attached.
	 */
	protected Intent getActivityIntent() {
		return getActivity().getIntent();
	}
	
	protected <T extends View> T findView(int id) {
		return getActivity().findViewById(id);
	}
	
	protected void refreshOptionsMenu() {
		getActivity().invalidateOptionsMenu();
	}
	
	protected void setActivityTitle(String title) {
		getActivity().setTitle(title);
	}

	protected void setLogTag(String logTag) {
		this.logTag = logTag;
	}
	
	public String getLogTag() {
		return logTag;
	}

	/**
	 * Returning false makes BaseActivity remove this fragment when it is restored in a new
	 * onCreate.
	 */
	protected boolean isBackEnabled() {
		return true;
	}

	/**
	 * Returning true consumes the back press, so the activity does not navigate back.
	 */
	public boolean handleBackPressed() {
		return false;
	}
	
	protected void finishWithResult(int resultCode, Intent data) {
		Activity activity = getActivity();
		activity.setResult(resultCode, data);
		activity.finish();
	}
	
	public void setOptionsMenuEnabled(boolean value) {
		optionsMenuEnabled = value;
	}
}
