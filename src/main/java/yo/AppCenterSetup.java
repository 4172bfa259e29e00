/*
 * Gives the main screen a start-up call to make; initialize does nothing with the activity.
 */
package yo;

import android.app.Activity;

/**
 * Start-up hook for App Center (crash and usage reports) on the main screen. This build has no
 * App Center SDK and no app secret, so there is nothing to set up.
 */
public class AppCenterSetup {
	public void initialize(Activity activity) {
	}
}
