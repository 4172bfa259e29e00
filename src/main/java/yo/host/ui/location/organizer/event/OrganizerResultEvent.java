/*
 * Immutable change event carrying an activity result as received; data is the Intent from the
 * finished screen and may be null when that screen set none.
 */
package yo.host.ui.location.organizer.event;

import android.content.Intent;

import rs.lib.event.Event;

/**
 * The result of an organizer screen, as its activity result code and data.
 */
public class OrganizerResultEvent extends Event {
    public final int resultCode;
    public final Intent data;

    public OrganizerResultEvent(int resultCode, Intent data) {
        super(Event.Companion.getChange());
        this.resultCode = resultCode;
        this.data = data;
    }
}
