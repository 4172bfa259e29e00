package yo.notification.rain;

import rs.lib.util3.LibRunnable;

import yo.host.YoHost;

public final class CheckAlarmRunnable implements LibRunnable {

    CheckAlarmRunnable() {}

    @Override
    public void run() {
        YoHost host = YoHost.getInstance();
        host.getRainNotificationController().onAutomaticCheck();
    }
}
