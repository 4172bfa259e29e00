/*
 * Keeps an ongoing-notification controller running inside a sticky Android service. onCreate asks
 * the host to load and, once the host reports it is loaded, starts a new controller unless
 * onDestroy has already run. onDestroy sets the destroyed flag and stops the controller. The flag
 * covers the case where the host finishes loading after the service is gone.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.DebugLog;

import yo.host.YoHost;
import yo.notification.forecast.OngoingNotificationController;

public class OngoingNotificationService extends Service {

    /**
     * Static switch shared by all instances; when true, lifecycle steps are written to the debug
     * log.
     */
    public static boolean debug;
    private boolean destroyed;

    private OngoingNotificationController controller;

    @Override
    public void onCreate() {
        super.onCreate();
        if (debug) {
            DebugLog.logDebug("OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
        }
        // Any controller still held is stopped before a new load is requested, so at most one
        // controller runs at a time.
        if (this.controller != null) {
            this.controller.stop();
            this.controller = null;
        }
        OngoingNotificationService service = this;
        YoHost.getInstance().requestLoad(() -> {
            service.onHostLoaded();
        });

    }

    private void onHostLoaded() {
        this.startController();
    }

    private void startController() {
        if (debug) {
            DebugLog.logDebug("OngoingNotificationService.onHostLoad(), myIsDestroyed=" + this.destroyed);
        }

        // Host loading is asynchronous, so the service may already be destroyed when this runs;
        // starting a controller then would leave one that nothing stops.
        if (!this.destroyed) {
            this.controller = new OngoingNotificationController(this);
            this.controller.start();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debug) {
            DebugLog.logDebug("OngoingNotificationService.onStartCommand()");
        }

        // The system restarts the service after killing it, and onCreate then recreates the
        // controller.
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    public void onDestroy() {
        this.destroyed = true;
        if (this.controller != null) {
            this.controller.stop();
            this.controller = null;
        }

        super.onDestroy();
    }
}
