/*
 * Broadcast receiver that, on any intent it receives, logs the call and removes notification id 32
 * through the system notification manager.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.DebugLog;

public class CancelNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		DebugLog.logDebugFormatted("CancelNotificationReceiver", "onReceive", new Object[0]);
		NotificationManager nm = (NotificationManager) ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.cancel(32);
	}
}
