/*
 * Immutable change event that can name several permissions at once. The array is stored as given,
 * not copied, so the sender must not change it afterward.
 */
package yo.host.ui.location.organizer.request;

import rs.lib.event.Event;

import yo.app.PermissionResultCallback;

/**
 * Asks the host to request Android permissions and report the outcome to the callback.
 */
public class PermissionRequest extends Event {
    public final String[] permissions;
    public final PermissionResultCallback callback;

    public PermissionRequest(String[] permissions, PermissionResultCallback callback) {
        super(Event.Companion.getChange());
        this.permissions = permissions;
        this.callback = callback;
    }
}
