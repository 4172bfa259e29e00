/*
 * Static helpers for launching: both createIntent overloads build and return a new Intent, and
 * createLauncher is declared to return a UnitsSettingsSnapshot.
 */
package yo.activity.launch;

import android.content.Context;
import android.content.Intent;

public class Intents {
    public static Intent createIntent(Context context, int flags, boolean start,  boolean shortcuts) {
        return new Intent();
    }

    public static Intent createIntent(Context context) {
        return new Intent();
    }

    public static UnitsSettingsSnapshot createLauncher() {
        return null;
    }
}
