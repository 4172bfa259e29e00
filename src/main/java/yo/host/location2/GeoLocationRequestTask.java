/*
 * Gets one geo location result from a GeoLocationMonitor, or finishes with an error on timeout.
 * When useCachedLocation is set and the monitor already holds info, that info is returned at once.
 * Otherwise the task registers itself with the monitor and starts a timer. It finishes through
 * onLocationResult, or with a "timeout" error once the timer fires after timeoutMillis (5 s by
 * default). doFinish undoes the timer and registration only on the non-cache path.
 */
package yo.host.location2;

import android.location.Location;
import android.os.Handler;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task2 {
    private GeoLocationMonitor monitor;
    public LocationInfo locationInfo;
    private Timer timer;
    private EventListener timeoutListener = new EventListener() {
        public void onEvent(Object event) {
            GeoLocationRequestTask.this.onTimeout((Event) event);
        }
    };
    public long timeoutMillis = 5000;
    private boolean fromCache;
    public boolean useCachedLocation = false;
    private boolean deferStart;

    public GeoLocationRequestTask(GeoLocationMonitor monitor) {
        this.monitor = monitor;
        setName("GeoLocationRequestTask()");
    }

    @Override
    protected void doStart() {
        SystemContext.getInstance().taskRunner.getDeferrer().flush();
        if (GeoLocationMonitor.debug) {
            DebugLog.logDebug("LocationRequestTask.doStart()");
        }
        // With deferStart set, the request is posted to a Handler 5 s later and doStart returns
        // without requesting.
        if (this.deferStart) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    GeoLocationRequestTask.this.startAfterDelay();
                }
            }, 5000);
            return;
        }
        requestLocation();
    }

    private void startAfterDelay() {
        requestLocation();
    }

    private void requestLocation() {
        // The monitor is registered with only when there is no usable cached info. A null cached
        // value counts as unusable even when useCachedLocation is true.
        if (!this.useCachedLocation || this.monitor.getLocationInfo() == null) {
            this.timer = new Timer(this.timeoutMillis, 1);
            this.timer.getEventDispatcher().add(this.timeoutListener);
            this.timer.start();
            this.monitor.addLocationRequestTask(this);
            return;
        }
        this.locationInfo = this.monitor.getLocationInfo();
        this.fromCache = true;
        done();
    }

    @Override
    protected void doFinish(AsyncTask2 state) {
        super.doFinish(state);
        // Cache results never created a timer or registered with the monitor, so there is nothing
        // to undo.
        if (!this.fromCache) {
            if (this.timer != null) {
                this.timer.getEventDispatcher().remove(this.timeoutListener);
                this.timer.stop();
                this.timer = null;
            }
            this.monitor.removeLocationRequestTask(this);
        }
    }

    private void onTimeout(Event event) {
        if (GeoLocationMonitor.debug) {
            DebugLog.logDebug("GeoLocationMonitor.onTimeOut()");
        }
        errorFinish(new LibException("Error", "timeout"));
    }

    public void onLocationResult(Location location, LocationInfo locationInfo, LibException error) {
        // An error from the monitor ends the task with that error, and the locationInfo field is
        // left as it was.
        if (error != null) {
            errorFinish(error);
            return;
        }
        this.locationInfo = locationInfo;
        done();
    }
}
