/*
 * Creates notification channels on Android 8+ and reports whether a channel's notifications can be
 * shown.
 */
package rs.lib.util2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtils {

    public static void createNotificationChannel(Context context, String channelId, String name,
                                                 String description, int importance) {
        // Create the NotificationChannel, but only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // An existing channel is left as is, so repeat calls do not reset its name,
            // description or importance; only the first call's values apply.
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId, name, importance);
                channel.setDescription(description);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * The app's notifications are on and the channel is not switched off. A channel that does not
     * exist yet counts as on.
     */
    public static boolean isChannelEnabled(Context context, String channelId) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // App-level notifications being off overrides every channel.
        if (!manager.areNotificationsEnabled()) return false;
        // Before Android 8 there are no channels, so the app-wide switch alone decides.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return true;

        NotificationChannel channel = manager.getNotificationChannel(channelId);
        // A channel at IMPORTANCE_NONE shows nothing, so it counts as off.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
}
