/*
 * Task that, when run, gets the host's rain notifier and starts its automatic check.
 */
package yo.notification.rain;

import rs.lib.core.RsRunnable;

import yo.host.YoHost;

public final class CheckAlarmRunnable implements RsRunnable {

    CheckAlarmRunnable() {}

    @Override
    public void run() {
        YoHost host = YoHost.getInstance();
        host.getRainNotifier().onAutomaticCheck();
    }
}
