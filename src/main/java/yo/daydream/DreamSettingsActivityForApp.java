/*
 * Shows no UI of its own: in onCreate it starts the system dream settings screen and then finishes
 * at once.
 */
package yo.daydream;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import rs.lib.DebugLog;

/**
 * Opened from the app's settings: the screensaver has no options of its own, so this hands over
 * to the system's screensaver (daydream) settings, where the user picks and starts it.
 */
public class DreamSettingsActivityForApp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Settings.ACTION_DREAM_SETTINGS));
        } catch (ActivityNotFoundException e) {
            DebugLog.logException(e);
        }
        finish();
    }
}
