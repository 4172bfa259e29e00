/*
 * Runs the in-app alarm flow for the main fragment. An alarm intent or prompt loads an
 * AlarmInstance, shows the notifier screen when AlarmSupport is unsupported, and posts the HUD
 * alarm prompt to the GL thread. The prompt result snoozes or dismisses by broadcasting a
 * state-change intent, handled on the UI thread. alarmInstance is the current alarm and is cleared
 * after either action, so later results do nothing. For alarm-launched screens a snooze timer
 * closes the activity once the screen-off timeout has passed.
 */
package yo.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.util3.CrashReporter;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.util.Utils;

import yo.alarm.AlarmNotifier;
import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.AlarmSupport;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.AppCore;
import yo.app.forecast.widget.AlarmPrompt;
import yo.host.YoHost;

public class MainAlarmController {
	private final MainFragment owner;
	private AlarmInstance alarmInstance;
	private Timer snoozeTimer;
	private AlarmNotifier alarmNotifier;
	/**
	 * The system screen-off timeout, later used to close a screen that an alarm launched.
	 */
	private long timeoutMillis;

	public MainAlarmController(MainFragment owner) {
		this.owner = owner;
		this.alarmNotifier = new AlarmNotifier(owner.getActivity());
		this.timeoutMillis = Settings.System.getLong(getMainActivity().getContentResolver(),
				Settings.System.SCREEN_OFF_TIMEOUT, -1);
		// -1 is the default passed to getLong, so a missing setting becomes one minute.
		if (timeoutMillis == -1) timeoutMillis = TimeUnit.MINUTES.toMillis(1);
	}

	/**
	 * The timer is cancelled before the notifier is hidden and released.
	 */
	public void dispose() {
		DebugLog.logDebugTagged("MainAlarmController", "dispose");
		cancelSnooze();
		alarmNotifier.hide();
		alarmNotifier.release();
	}

	public void handleAlarmIntent(Intent intent) {
		// Both entry points throw until the host model has finished loading.
		if (!YoHost.getInstance().isLoadFinished()) throw new IllegalStateException("HostModel is not loaded yet");
		if (!intent.hasExtra("_id")) {
			DebugLog.logDebugTagged("MainAlarmController", "handleAlarmIntent(), alarm intent has NO alarm instance id");
			return;
		}
		// hasExtra is checked first, so the -1 default is not used for a present extra.
		long instanceId = intent.getLongExtra("_id", -1);
		handleAlarmStart(instanceId);
	}

	public void onAlarmPrompt(AlarmInstance instance) {
		if (!YoHost.getInstance().isLoadFinished()) throw new IllegalStateException("HostModel is not loaded yet");
		handleAlarmStart(instance.id);
	}

	/**
	 * Loads the alarm instance, then shows the alarm screen and the in-app prompt.
	 * @param alarmInstanceId
	 */
	private void handleAlarmStart(long alarmInstanceId) {
		ContentResolver cr = getMainActivity().getContentResolver();
		alarmInstance = AlarmInstance.load(cr, alarmInstanceId);
		DebugLog.logDebugTagged("MainAlarmController", "handleAlarmStart(), myAlarmInstance=" + alarmInstance + ", alarmInstanceId=" + alarmInstanceId);
		// An id with no stored instance shows nothing.
		if (alarmInstance == null) return;

		Utils.assertNotNull(getAppController().getThreadController(), "GL thread controller is null");

		// The notifier screen is shown on the UI thread only when AlarmSupport reports no support.
		if (!AlarmSupport.isSupported()) {
			getMainActivity().runOnUiThread(() -> showAlarmScreen());
		}

		// With no thread controller the error is reported and the prompt skipped, though the
		// notifier screen may already be queued.
		if (getAppController().getThreadController() == null) {
			CrashReporter.Companion.logException(new IllegalStateException("GL thread controller is null"));
			return;
		}

		getAppController().getThreadController().post(() -> {
			showAlarmPrompt();
			return kotlin.Unit.INSTANCE;
		});
	}

	private void showAlarmScreen() {
		alarmNotifier.show(alarmInstance);
	}

	private void showAlarmPrompt() {
		// No prompt is shown while the fragment is paused.
		if (owner.isPaused()) return;
		AlarmPrompt prompt = getAppController().getView().hud.getAlarmPrompt();
		// The listener is added on each show and removed when the prompt hides, so it fires once
		// per prompt.
		prompt.onHidden.add(alarmPromptListener);
		prompt.show();
	}

	private EventListener alarmPromptListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onPromptFinished((Event)event);
		}

		public void onPromptFinished (Event e) {
			DebugLog.logDebugTagged("MainAlarmController", "onAlarmPromptFinish");
			AlarmPrompt view = getAppController().getView().hud.getAlarmPrompt();
			view.onHidden.remove(alarmPromptListener);
			// The result is captured before the handling moves to the UI thread.
			int result = view.result;
			getMainActivity().runOnUiThread(() -> handlePromptResult(result));
		}

		// 1 - snooze, 2 - dismiss
		private void handlePromptResult(int result) {
			if (owner.isPaused()) return;
			if (alarmInstance == null) return;
			if (result == 1) {
				// isAlarmLaunch is read before snoozing, then finish is called for an
				// alarm-launched screen.
				boolean alarmLaunch = getMainActivity().isAlarmLaunch();
				snoozeAlarm();
				if (alarmLaunch) getMainActivity().finish();
			} else if (result == 2) {
				dismissAlarm();
			}
		}
	};

	public void onResume() {
		cancelSnooze();
	}

	/**
	 * Leaving the screen while an alarm is live snoozes it and posts a GL-thread step that hides a
	 * still-showing prompt.
	 */
	public void onPause() {
		if (getMainActivity().isAlarmLaunch()) {
			getMainActivity().finishOrDefaultBack();
		}
		if (alarmInstance != null) {
			snoozeAlarm();
			getAppController().getThreadController().post(() -> {
				autoDismiss();
				return kotlin.Unit.INSTANCE;
			});
		}
	}

	private void autoDismiss() {
		autoDismissIfNeeded();
	}

	private void autoDismissIfNeeded() {
		if (owner.isPaused()) return;
		AlarmPrompt view = getAppController().getView().hud.getAlarmPrompt();
		if (view.isShowing()) {
			view.dismiss();
		}
	}

	private void dismissAlarm() {
		DebugLog.logDebugTagged("MainAlarmController", "dismissAlarm()");
		alarmNotifier.hide();
		// The broadcast carries the instance, which is cleared before sending so no later result
		// acts on it.
		Intent dismissIntent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "DISMISS_TAG", alarmInstance, Integer.valueOf(7));
		alarmInstance = null;
		getMainActivity().sendBroadcast(dismissIntent);
		// After a dismiss in an alarm-launched screen, the close timer starts with the full
		// timeout.
		if (getMainActivity().isAlarmLaunch()) {
			scheduleSnooze(timeoutMillis);
		}
	}

	private void scheduleSnooze(long after) {
		cancelSnooze();
		snoozeTimer = new Timer(after, 1);
		snoozeTimer.getEventDispatcher().add(timerListener);
		snoozeTimer.start();
	}

	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onTick((Event)event);
		}

		// finishes the activity once the screen timeout has passed since resume
		public void onTick (Event e) {
			// A tick arriving after cancelSnooze is ignored.
			if (snoozeTimer == null) return;
			cancelSnooze();
			if (getMainActivity().isAlarmLaunch()) {
				long currentTime = System.currentTimeMillis();
				// Example: timeout 60000 ms, resumed 20000 ms ago, so the timer is rescheduled for
				// 40000 ms. At 60000 ms or more the screen closes.
				long elapsed = currentTime - owner.getLastResumeTime();
				if (elapsed >= timeoutMillis) {
					getMainActivity().finishOrDefaultBack();
				} else {
					scheduleSnooze(timeoutMillis - elapsed);
				}
			}

		}
	};

	/**
	 * Removing the listener keeps a cancelled timer from calling back.
	 */
	private void cancelSnooze() {
		if (snoozeTimer != null) {
			snoozeTimer.cancel();
			snoozeTimer.getEventDispatcher().remove(timerListener);
			snoozeTimer = null;
		}
	}

	private void snoozeAlarm() {
		DebugLog.logDebugTagged("MainAlarmController", "snoozeAlarm()");
		alarmNotifier.hide();
		if (getMainActivity().isAlarmLaunch()) {
			getMainActivity().finishOrDefaultBack();
		}
		// Snoozing likewise broadcasts and clears the current instance.
		Intent snoozeIntent = AlarmStateManager.createStateChangeIntent(getMainActivity().getApplicationContext(), "SNOOZE_TAG", alarmInstance, Integer.valueOf(4));
		alarmInstance = null;
		getMainActivity().sendBroadcast(snoozeIntent);
	}

	private MainActivity getMainActivity() {
		return (MainActivity) owner.getActivity();
	}

	private AppCore getAppController() {
		return owner.getMainController();
	}
}
