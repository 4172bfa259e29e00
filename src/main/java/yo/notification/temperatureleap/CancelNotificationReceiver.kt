/*
 * Removes the temperature leap notification when the cancel alarm set by TemperatureLeapNotifier
 * broadcasts here, using the shared NOTIFICATION_ID. With a null context it only logs.
 */
package yo.notification.temperatureleap

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import rs.lib.DebugLog

class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val tag = "CancelTemperatureLeapNotificationReceiver"
        DebugLog.logDebugTagged(tag, "onReceive")
        if (context != null) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(TemperatureLeapNotifier.NOTIFICATION_ID)
        }
    }
}
