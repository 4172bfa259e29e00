/*
 * Immutable event of the change type from Event.Companion.getChange(), like OrganizerResultEvent
 * and PermissionRequest; extras are stored as passed, null included.
 */
package yo.host.ui.location.organizer.event;

import android.os.Bundle;

import rs.lib.event.Event;

/**
 * Asks the host to open a screen: code names the screen (9 is location properties), extras go
 * into its intent.
 */
public class OpenActivityEvent extends Event {
    public final int code;
    public final Bundle extras;

    public OpenActivityEvent(int code, Bundle extras) {
        super(Event.Companion.getChange());
        this.code = code;
        this.extras = extras;
    }
}
