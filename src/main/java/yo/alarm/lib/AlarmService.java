/*
 * A started service, not a bound one: each start command posts a foreground notification at once,
 * then asks hostLoader to run startRinging after the host has loaded. The ringtone field holds one
 * sound from the first startRinging until onDestroy, which stops it and removes the notification.
 * createRingtone is shared with AlarmNotifier, so both play the default alarm sound as alarm
 * audio.
 */
package yo.alarm.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import rs.lib.calendar.Strings;
import rs.lib.util2.NotificationUtils;

import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;

/**
 * Rings a fired alarm in the foreground, on the "alarms" channel, with a full-screen intent that
 * opens the main screen's alarm prompt. Stopped when the alarm is snoozed or dismissed.
 */
public class AlarmService extends Service {
	public static final String CHANNEL_ID = "alarms";
	/**
	 * One fixed id, so a repeat start replaces the same notification rather than adding another.
	 */
	private static final int NOTIFICATION_ID = 41;

	public static boolean debug;
	/**
	 * Must be assigned before the first start command; onStartCommand calls it without a null
	 * check.
	 */
	public static AlarmHostLoader hostLoader;

	private Ringtone ringtone;

	public static Ringtone createRingtone(Context context) {
		// getRingtone returns null when no sound can be found, so callers check for null.
		Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
		if (ringtone != null) {
			// USAGE_ALARM routes the sound through the alarm stream, so the alarm volume applies.
			ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
		}
		return ringtone;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a missing extra both give id -1.
		long id = intent == null ? -1 : intent.getLongExtra("_id", -1);
		if (debug) AlarmLog.log("AlarmService", "onStartCommand id=" + id);
		// The service must be in the foreground at once; the instance itself is read from the
		// options only once the host has loaded.
		AlarmInstance instance = new AlarmInstance();
		instance.id = id;
		startForeground(NOTIFICATION_ID, createNotification(instance));
		hostLoader.requestLoad(() -> startRinging());
		// START_NOT_STICKY means the system does not recreate the service by itself after its
		// process is killed.
		return START_NOT_STICKY;
	}

	private Notification createNotification(AlarmInstance instance) {
		NotificationUtils.createNotificationChannel(this, CHANNEL_ID, Strings.get("Alarm Clock"),
				Strings.get("Alarm Clock"), NotificationManager.IMPORTANCE_HIGH);
		// Request code 0 with FLAG_UPDATE_CURRENT means all alarms share one PendingIntent whose
		// extras are replaced by the latest instance id; FLAG_IMMUTABLE stops other apps from
		// filling in fields.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, AlarmLauncher.createAlarmIntent(this, instance),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// The full-screen intent with maximum priority lets the system open the alarm screen
		// directly instead of only showing a notification.
		return new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_alarm_gray600_24dp)
				.setContentTitle(Strings.get("Alarm Clock"))
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setOngoing(true)
				.setContentIntent(pendingIntent)
				.setFullScreenIntent(pendingIntent, true)
				.build();
	}

	private void startRinging() {
		// A second start while ringing keeps the current sound instead of playing another one.
		if (ringtone != null) return;
		ringtone = createRingtone(this);
		if (ringtone != null) ringtone.play();
	}

	@Override
	public void onDestroy() {
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
		// Passing true removes the notification as the service leaves the foreground.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers start the service instead.
		return null;
	}
}
