/*
 * Runnable queued by CheckAlarmReceiver; when run, it fetches the host's temperature leap notifier
 * and calls its onAlarm handler.
 */
package yo.notification.temperatureleap;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.RsRunnable;
import yo.host.YoHost;

public final class CheckAlarmTask implements RsRunnable {
    CheckAlarmTask() {
    }

    @Override
    public void run() {
        YoHost yoHost = YoHost.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(yoHost, "Host.geti()");
        yoHost.getTemperatureLeapNotifier().onAlarm();
    }
}
