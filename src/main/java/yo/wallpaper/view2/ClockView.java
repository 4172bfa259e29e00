/*
 * Creates and holds the clock control, a TimeIndicator bound to the moment of the location model
 * given at construction; nothing is built until createClock runs.
 */
package yo.wallpaper.view2;

import rs.lib.gl.control.Control;

import yo.lib.gl.ui.TimeIndicator;
import yo.wallpaper.model.LocationModel;

/**
 * The wallpaper's clock: the time of the wallpaper location's moment, made the first time the
 * clock setting is on (see ClockSettings) and then kept.
 */
public class ClockView {
    private final LocationModel model;
    private TimeIndicator clock;

    public ClockView(LocationModel model) {
        this.model = model;
    }

    /**
     * Null until createClock.
     */
    public Control getClock() {
        return clock;
    }

    public Control createClock() {
        // Each call makes a new indicator and replaces the one held before.
        clock = new TimeIndicator(model.getMomentModel().moment);
        return clock;
    }
}
