/*
 * Holds the location id and moment currently in use, plus a small table of integer values, and
 * dispatches a MomentChangeEvent on changeDispatcher after every change. setLocation stores the
 * location, copies the moment into the held one, and arms or stops two timers. The short timer
 * fires for a non-live moment and returns the moment to live. The long timer fires for any
 * location other than "#home" and switches back to the home location. Both timer handlers clear
 * the value table before notifying.
 */
package yo.host.location;

import android.util.SparseIntArray;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.signal.Signal;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.MomentChangeEvent;
import yo.host.settings.HostModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationMomentState {
    /**
     * location id this state is for
     */
    private String locationId = null;
    private Moment moment = new Moment();
    /**
     * Absent keys read as 0 through getValue; the table is cleared whenever either timer handler
     * runs.
     */
    private SparseIntArray valuesByKey = new SparseIntArray();
    /**
     * Dispatches a MomentChangeEvent.
     */
    public Signal changeDispatcher = new Signal<>();
    private Timer shortTimer;
    private EventListener clearTimerListener = (e) -> onClearTimer((Event) e);
    private Timer longTimer;
    private EventListener homeChangeListener = (e) -> onHomeChanged((Event) e);

    public LocationMomentState() {
        // Starts on the "#home" id that setLocation and onHomeChanged compare against.
        locationId = "#home";
        shortTimer = new Timer(60000, 1);

        shortTimer.getEventDispatcher().add(clearTimerListener);

        longTimer = new Timer(120000, 1);
        longTimer.getEventDispatcher().add(homeChangeListener);
    }

    public void setLocation(String locationId, Moment moment) {
        this.locationId = locationId;
        this.moment.assign(moment);
        notifyChanged();
        // A non-live moment restarts the short timer with cancel then start, so each call pushes
        // its expiry back; a live moment stops it.
        if (!moment.isLive()) {
            shortTimer.cancel();
            shortTimer.start();
        } else {
            if (shortTimer.isRunning()) {
                shortTimer.stop();
            }
        }

        // The long timer follows the same pattern, keyed on whether the location is "#home"
        // instead of on liveness.
        if (!Utils.areEqual(locationId, "#home")) {
            longTimer.cancel();
            longTimer.start();
        } else {
            if (longTimer.isRunning()) {
                longTimer.stop();
            }
        }
    }

    /**
     * Does nothing if the location is already home. Otherwise it resolves "#home" through the
     * location manager, resets the values, takes the home time zone, goes live and notifies.
     */
    private void onHomeChanged(Event e) {
        if (Utils.areEqual(this.locationId, "#home")) return;
        this.locationId = "#home";
        HostModel model = YoHost.getInstance().getModel();
        LocationManager lm = model.getLocationManager();
        String id = lm.resolveId(locationId);
        LocationInfoCollection collection = LocationInfoCollection.geti();
        LocationInfo info = collection.get(id);
        valuesByKey.clear();
        this.moment.setTimeZone(info.getTimeZone());
        this.moment.goLive();
        notifyChanged();
    }

    /**
     * Returns to the live moment at the current location and drops the stored values.
     */
    private void onClearTimer(Event e) {
        valuesByKey.clear();
        moment.goLive();
        notifyChanged();
    }

    /**
     * Each dispatch builds a new event holding a reference to the held moment object, not a
     * separate copy.
     */
    private void notifyChanged() {
        MomentChangeEvent e = new MomentChangeEvent(locationId, moment);
        changeDispatcher.dispatch(e);
    }

    public String getLocationId() {
        return locationId;
    }

    public Moment getMoment() {
        return moment;
    }

    public int getValue(int valueType) {
        return valuesByKey.get(valueType, 0);
    }

    public void setValue(int valueType, int value) {
        valuesByKey.put(valueType, value);
    }
}
