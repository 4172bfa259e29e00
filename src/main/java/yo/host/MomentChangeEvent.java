/*
 * Event payload that a location state sends when its moment changes, carrying the location id and
 * the moment under the type string passed to the superclass.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

public class MomentChangeEvent extends Event {
    public Moment moment;
    public String locationId;

    public MomentChangeEvent(String locationId, Moment moment) {
        super("wigetMomentChange");
        this.locationId = locationId;
        this.moment = moment;
    }
}
