/*
 * Turns incoming Firebase push messages into system notifications that open the main activity.
 * onMessageReceived posts work to the shared task runner, which waits for the host loader before
 * showMessage builds and posts the notification. The message's data map is copied into the launch
 * intent as extras, and a custom sound is looked up by name among raw resources. On API 26 and
 * above a single channel is created lazily and then reused. New tokens are only logged, and only
 * when messaging logging is on.
 */
package yo.host.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.core.RsRunnable;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.YoHost;

public class YoFirebaseMessagingService extends FirebaseMessagingService {
    private NotificationChannel channel;

    public void onMessageReceived(RemoteMessage message) {
        DebugLog.logDebug("YoFirebaseMessagingService.onMessageReceived()");
        // Messages with no notification part (data-only) are dropped here; this check also
        // protects showMessage, which reads getNotification() without checking it.
        if (message != null && message.getNotification() != null) {
            SystemContext.getInstance().taskRunner.post(() -> {
                    YoHost.getInstance().requestLoader.load(new RsRunnable() {
                        public void run() {
                            YoFirebaseMessagingService.this.showMessage(message);
                        }
                    });
                    // The lambda returns Unit because the task runner's callback is typed as a
                    // Kotlin function returning Unit.
                    return kotlin.Unit.INSTANCE;
            });
        }

    }

    private void showMessage(RemoteMessage message) {
        String title = message.getNotification().getTitle();
        String body = message.getNotification().getBody();
        String sound = message.getNotification().getSound();
        Map<String, String> data = message.getData();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        // Each data entry becomes a string extra, so the opened activity can read the push
        // payload.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // Request code 0 is shared by all messages, so an unsent earlier one takes this message's
        // data (FLAG_UPDATE_CURRENT).
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap notificationIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder = (new NotificationCompat.Builder(this)).setSmallIcon(R.drawable.ic_yowindow_transparent).setLargeIcon(notificationIcon).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(pendingIntent);
        // The default vibration and lights; a sound plays only where a custom one is set below.
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        if (sound != null) {
            // getIdentifier returns 0 when no raw resource has that name. For example, a sound
            // name with no matching raw file falls back to chimes_notification, and if that is
            // also missing, no sound is set.
            int soundId = this.getResources().getIdentifier(sound, "raw", this.getPackageName());
            if (soundId == 0) {
                soundId = this.getResources().getIdentifier("chimes_notification", "raw", this.getPackageName());
            }

            if (soundId != 0) {
                builder.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + soundId));
            }
        }

        // "notification" is the string value of Context.NOTIFICATION_SERVICE.
        NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
        // Channels exist only from API 26; the channel is created once per service instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.channel == null) {
                String name = Strings.get("News and discounts");
                this.channel = new NotificationChannel("firebase", name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(this.channel);
            }

            builder.setChannelId("firebase");
        }

        // Fixed id 20: each new push replaces the one still shown instead of stacking beside it.
        notificationManager.notify(20, builder.build());
    }

    /**
     * The base handler runs first; after that the token is only written to the debug log.
     */
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (DebugFlags.messagingLog) {
            DebugLog.logDebug("Firebase token or androidAppInstanceId=" + token);
        }

    }
}
