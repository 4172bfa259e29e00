/*
 * Mutable state bag; all fields are public and start false, 0 or null until the sender fills them.
 */
package yo.host.ui.landscape.livedata.actionmode;

import yo.app.PermissionResultCallback;

/** A runtime permission to ask for, and what to do with the answer. */
public class PermissionDialogState {
    public int requestCode;
    public String permission;
    public String message;
    public PermissionResultCallback callback;
    public boolean visible;
}
