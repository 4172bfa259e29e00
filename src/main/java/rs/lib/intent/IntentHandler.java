/*
 * Base type whose subclasses each act on one delivered Android Intent.
 */
package rs.lib.intent;

import android.content.Intent;

public abstract class IntentHandler {
	public abstract void handleIntent(Intent intent);
}
