/*
 * Mutable request; every field starts null or 0, and the sender fills only what the started
 * activity needs.
 */
package yo.host.ui.landscape.livedata.actionmode;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/** An activity the organizer fragment is asked to start, for a result under requestCode. */
public class IntentRequest {
    public int requestCode;
    public Uri uri;
    public Bundle extras;
    public ClipData clipData;
}
