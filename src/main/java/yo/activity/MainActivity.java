/*
 * onPreCreate records whether an alarm started the activity, setupContent decides whether location
 * onboarding runs, and createFragment, which runs after it, picks the first fragment. The
 * onboarding state lives in onboardingController and permissionHelper, which exist only from
 * setupContent until the onboarding completes or resources are released; disposeOnboarding clears
 * both. Lifecycle changes reach listeners through three signals, and forwarded activity callbacks
 * reach only a MainFragment, never the onboarding fragment.
 */
package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import yo.activity.loading.LocationOnboardingController;
import yo.app.PermissionHelper;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationManager;

/**
 * The launcher. Waits for the host's load (BaseActivity's ready state), runs the first-run
 * location onboarding when there is neither a home location nor geolocation, then shows
 * MainFragment and hands the activity callbacks on to it.
 */
public class MainActivity extends BaseActivity<Fragment> {
	/**
	 * Must match AlarmLauncher.ACTION_ALARM_TRIGGERED, the action alarm intents carry.
	 */
	private static final String ACTION_ALARM_TRIGGERED = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED";

	/**
	 * Listeners subscribe to these for lifecycle changes instead of overriding the activity.
	 */
	public final Signal<Event> configurationEvents = new Signal<>();
	public final Signal<Event> pauseEvents = new Signal<>();
	public final Signal<Event> resumeEvents = new Signal<>();

	/**
	 * Starts true, because the activity is not resumed until onResume.
	 */
	private boolean paused = true;
	private boolean resourcesReleased;
	private boolean alarmLaunch;
	private LocationOnboardingController onboardingController;
	private PermissionHelper permissionHelper;
	/**
	 * Kept in a field so that disposeOnboarding removes the same listener instance it added.
	 */
	private EventListener<Boolean> onboardingListener = value -> onOnboardingChanged();

	public MainActivity() {
		super(YoHost.getInstance().requestLoader, android.R.id.content);
	}

	@Override
	protected void onPreCreate(Bundle savedInstanceState) {
		// Taken from the starting intent; onNewIntent updates it for later intents.
		alarmLaunch = isAlarmIntent(getIntent());
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		// A restored MainFragment is kept; onboarding is only for a fresh first run.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainFragment) {
			return;
		}
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		// Either a fixed home location or geolocation is enough to skip onboarding.
		if (locationManager.getFixedHomeId() != null || locationManager.isGeoLocationEnabled()) {
			return;
		}
		permissionHelper = new PermissionHelper(this);
		onboardingController = new LocationOnboardingController(this);
		// Subscribed before start, so a change raised during start is not missed.
		onboardingController.changedSignal.add(onboardingListener);
		onboardingController.start();
	}

	/**
	 * Called after setupContent when the container is empty: the onboarding's first screen while it
	 * runs, else the main screen.
	 */
	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		// The controller is null when setupContent skipped onboarding, which falls through to
		// MainFragment.
		if (onboardingController != null && !onboardingController.getCompleted()) {
			return onboardingController.createPermissionFragment();
		}
		// Covers an onboarding that completed before the fragment was chosen; disposeOnboarding
		// does nothing when it holds nothing.
		disposeOnboarding();
		return new MainFragment();
	}

	private void onOnboardingChanged() {
		// Changes before completion leave the onboarding fragment in place, and a finishing
		// activity gets no new fragment.
		if (!onboardingController.getCompleted() || isFinishing()) return;
		// Disposing removes this listener first, so the swap happens only once.
		disposeOnboarding();
		replaceFragment(new MainFragment());
	}

	private void disposeOnboarding() {
		// Can be called repeatedly; a second call finds both fields null and does nothing.
		if (onboardingController != null) {
			onboardingController.changedSignal.remove(onboardingListener);
			onboardingController.dispose();
			onboardingController = null;
		}
		if (permissionHelper != null) {
			permissionHelper.dispose();
			permissionHelper = null;
		}
	}

	public LocationOnboardingController getOnboardingController() {
		return onboardingController;
	}

	public PermissionHelper getPermissionHelper() {
		return permissionHelper;
	}

	private MainFragment getMainFragment() {
		Fragment fragment = getContentFragment();
		// Null while the onboarding fragment fills the container or while no fragment is attached.
		return fragment instanceof MainFragment ? (MainFragment) fragment : null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set again for each new intent, so a plain intent after an alarm clears it.
		alarmLaunch = isAlarmIntent(intent);
		MainFragment fragment = getMainFragment();
		if (fragment != null) {
			fragment.onNewIntent(intent);
		} else {
			// With no MainFragment yet, setIntent keeps the intent so that getIntent returns it
			// later.
			setIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set before dispatching, so listeners that call isPaused see the new state; onPause keeps
		// the same order.
		paused = false;
		resumeEvents.dispatch(new Event("resume"));
	}

	@Override
	protected void onPause() {
		paused = true;
		pauseEvents.dispatch(new Event("pause"));
		super.onPause();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		MainFragment fragment = getMainFragment();
		// Onboarding fragments never get these forwarded callbacks; only a MainFragment does.
		if (fragment != null) fragment.onPostResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		MainFragment fragment = getMainFragment();
		if (fragment != null) fragment.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		MainFragment fragment = getMainFragment();
		if (fragment != null) fragment.onUserLeaveHint();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Carries the new Configuration as the event's payload.
		configurationEvents.dispatch(new SignalEvent("configurationChange", newConfig));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Requests made for the onboarding go through the activity's own helper.
		if (permissionHelper != null) {
			// Results go to the helper only while onboarding holds one; afterwards only super sees
			// them.
			permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onBackPressed() {
		// Onboarding sees back first, then MainFragment, and only a press neither consumes reaches
		// the default.
		if (onboardingController != null && onboardingController.onBackPressed()) return;
		MainFragment fragment = getMainFragment();
		if (fragment != null && fragment.onBackPressed()) return;
		super.onBackPressed();
	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * True when the activity was opened by an alarm; it then leaves once the alarm is handled.
	 */
	public boolean isAlarmLaunch() {
		return alarmLaunch;
	}

	public void finishOrDefaultBack() {
		// With nothing below it in the task, back is left to handleBack; otherwise finish returns
		// to the activity beneath.
		if (isTaskRoot()) {
			handleBack();
		} else {
			finish();
		}
	}

	public boolean isResourcesReleased() {
		return resourcesReleased;
	}

	@Override
	public void onReleaseResources() {
		// Later calls return at once, so the onboarding is disposed only once.
		if (resourcesReleased) return;
		resourcesReleased = true;
		disposeOnboarding();
	}

	private static boolean isAlarmIntent(Intent intent) {
		// A null intent or a null action gives false, since equalsIgnoreCase returns false for
		// null.
		return intent != null && ACTION_ALARM_TRIGGERED.equalsIgnoreCase(intent.getAction());
	}
}
