/*
 * Builds intents that open MainProxyActivity, either plain or carrying an alarm's location id,
 * date and time as string extras.
 */
package yo.activity;

import android.content.Context;
import android.content.Intent;

public class AlarmIntents {
	public static Intent createAlarmIntent(Context context, String locationId, String date, String time) {
		// Alarm intents start from the main intent, so they share its CLEAR_TOP and SINGLE_TOP
		// flags.
		Intent result = createMainIntent(context);
		result.putExtra("locationId", locationId);
		result.putExtra("date", date);
		result.putExtra("time", time);
		return result;
	}

	public static Intent createMainIntent(Context context) {
		Intent result = new Intent(context, MainProxyActivity.class);
		result.setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP
				// avoid creating a new activity instance
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return result;
	}
}
