/*
 * Broadcast receiver for the rain-check alarm: it logs, then hands a CheckAlarmRunnable to
 * YoHost.requestLoad instead of checking inside onReceive.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import rs.lib.DebugLog;

import yo.host.YoHost;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebugFormatted("RainCheckAlarmReceiver", "onReceiver", new Object[0]);
        YoHost.getInstance().requestLoad(new CheckAlarmRunnable());
    }
}
