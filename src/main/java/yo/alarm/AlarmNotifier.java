/*
 * Owns one ringtone across show and hide calls: show sets the window flags and plays, hide clears
 * the flags and stops, and release drops the reference.
 */
package yo.alarm;

import android.app.Activity;
import android.media.Ringtone;
import android.view.WindowManager;

import yo.alarm.lib.AlarmService;
import yo.alarm.lib.data.AlarmInstance;

/**
 * Rings an alarm from the main screen where AlarmService does not: wakes the screen over the lock
 * screen and plays the alarm sound until hidden.
 */
public class AlarmNotifier {
	/**
	 * Together the flags show the window over the lock screen, switch the display on and keep it
	 * on while they are set.
	 */
	private static final int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

	private final Activity activity;
	private Ringtone ringtone;

	public AlarmNotifier(Activity activity) {
		this.activity = activity;
	}

	public void show(AlarmInstance instance) {
		activity.getWindow().addFlags(WINDOW_FLAGS);
		// Created on the first show and reused; a repeat show while the sound plays does not
		// restart it.
		if (ringtone == null) ringtone = AlarmService.createRingtone(activity);
		if (ringtone != null && !ringtone.isPlaying()) ringtone.play();
	}

	public void hide() {
		activity.getWindow().clearFlags(WINDOW_FLAGS);
		if (ringtone != null) ringtone.stop();
	}

	public void release() {
		// Drops the reference without stopping the sound, so call hide first if it may be playing.
		ringtone = null;
	}
}
