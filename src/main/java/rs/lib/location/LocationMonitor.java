/*
 * Base for a location source: subclasses supply prepare, newRequest and three on-hooks, while the
 * final methods here keep the monitoring flag and a high-accuracy reference count and call those
 * hooks only on real state changes. Fixes from requests built by createRequest, and any the
 * subclass reports, go through updateLocation. updateLocation stores the fix as the last location
 * and then dispatches it on locationEvents. Errors reach listeners through statusEvents via
 * postStatus. start runs the subclass preparation and leaves monitoring off.
 */
package rs.lib.location;

import android.location.Location;

import rs.lib.LibException;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.signal.Signal;

public abstract class LocationMonitor {
    public static boolean debugEnabled = false;
    public static boolean verboseEnabled = false;
    public static boolean fastUpdates = false;

    public static final Companion companion = new Companion();
    private final Signal<Location> locationEvents = new Signal();
    private final Signal<LibException> statusEvents = new Signal();
    private boolean monitoring;
    private Location lastLocation;
    /**
     * Number of acquireHighAccuracy calls not yet matched by releaseHighAccuracy; it never goes
     * negative because release throws at 0.
     */
    private int highAccuracyCount;
    private boolean started;

    public final Signal<Location> getLocationEvents() {
        return this.locationEvents;
    }

    public final Signal<LibException> getStatusEvents() {
        return this.statusEvents;
    }

    public final boolean isMonitoring() {
        return this.monitoring;
    }

    public final Location getLastLocation2() {
        return this.lastLocation;
    }

    protected abstract void prepare();

    public final void start() {
        this.started = true;
        this.prepare();
        // Leaves the monitor stopped after preparation, calling onStopMonitoring if it was
        // running.
        if (this.monitoring) {
            this.stopMonitoring();
        }

    }

    protected abstract LocationRequest2 newRequest();

    public final LocationRequest2 createRequest() {
        final LocationRequest2 request = this.newRequest();
        // Replaces any callback newRequest set; a finished request with a null location leaves
        // lastLocation unchanged.
        request.onFinishCallback = (Task2.OnFinishCallback) (new Task2.OnFinishCallback() {
            @Override
            public void onFinish(AsyncTask2 e) {
                Location location = request.getLocation();
                if (location != null) {
                    LocationMonitor.this.updateLocation(location);
                }

            }
        });
        return request;
    }

    protected abstract void onStartMonitoring();

    protected abstract void onStopMonitoring();

    protected abstract void onHighAccuracyChanged();

    public final void startMonitoring() {
        if (this.monitoring) {
            throw new IllegalStateException("already monitoring");
        } else {
            // The flag is set before the hook runs, so onStartMonitoring already sees isMonitoring
            // true.
            this.monitoring = true;
            this.onStartMonitoring();
        }
    }

    public final void stopMonitoring() {
        if (!this.monitoring) {
            throw new IllegalStateException("monitoring is already stopped");
        } else {
            this.monitoring = false;
            this.onStopMonitoring();
        }
    }

    public final void acquireHighAccuracy() {
        ++this.highAccuracyCount;
        // Hooks fire only on the 0-to-1 and 1-to-0 edges: acquire, acquire, release, release calls
        // onHighAccuracyChanged twice.
        if (this.highAccuracyCount == 1) {
            this.onHighAccuracyChanged();
        }

    }

    public final void releaseHighAccuracy() {
        int count = highAccuracyCount;
        if (!(count != 0)) {
            String message = "myHighAccuracyRequestCount is 0".toString();
            throw new IllegalStateException(message);
        } else {
            --this.highAccuracyCount;
            if (this.highAccuracyCount == 0) {
                this.onHighAccuracyChanged();
            }

        }
    }

    protected final void updateLocation(Location location) {
        // Stored before dispatch so listeners calling getLastLocation2 see this fix.
        this.lastLocation = location;
        this.locationEvents.dispatch(location);
    }

    protected final boolean hasHighAccuracyRequests() {
        return this.highAccuracyCount > 0;
    }

    protected final void postStatus(LibException status) {
        this.statusEvents.dispatch(status);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
