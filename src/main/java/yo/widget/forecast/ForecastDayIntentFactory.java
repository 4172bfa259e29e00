/*
 * Callback that gives the PendingIntent for one daily forecast item, by index and time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/**
 * Makes the click intent of one daily forecast item.
 */
public interface ForecastDayIntentFactory {
    PendingIntent createDayPendingIntent(int itemIndex, boolean isNow, LocationInfo info, long time);
}
