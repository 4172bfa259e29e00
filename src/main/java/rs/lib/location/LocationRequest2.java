/*
 * Task2 holding the Location it found, read by LocationMonitor after finishing; null means none.
 */
package rs.lib.location;

import android.location.Location;

import rs.lib.l.task.Task2;

public abstract class LocationRequest2 extends Task2 {
    private Location location;

    public final Location getLocation() {
        return this.location;
    }

    public final void setLocation(Location location) {
        this.location = location;
    }
}
