/*
 * Answers an alarm broadcast by queueing a new CheckAlarmTask through the host's requestLoad,
 * where the notifier's alarm handling runs.
 */
package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.YoHost;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        YoHost.getInstance().requestLoad(new CheckAlarmTask());
    }
}
