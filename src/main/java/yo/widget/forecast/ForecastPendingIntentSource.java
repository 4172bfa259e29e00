/*
 * Callback that gives the PendingIntent for one hourly forecast item, from its index, time and
 * location info.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/**
 * Makes the click intent of one hourly forecast item.
 */
public interface ForecastPendingIntentSource {
    PendingIntent createTimePendingIntent(int itemIndex, boolean isNow, LocationInfo info, long time);
}
