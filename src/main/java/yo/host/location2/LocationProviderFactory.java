/*
 * Returns the platform location monitor for provider id "pure_android". Any other id, null
 * included, gets the Google fused-provider monitor.
 */
package yo.host.location2;

import android.content.Context;

import rs.lib.location.AndroidLocationMonitor;
import rs.lib.location.LocationMonitor;

public final class LocationProviderFactory {
  public final LocationMonitor create(Context context, String providerId) {
    if ("pure_android".equals(providerId)) {
      return new AndroidLocationMonitor(context);
    }
    return new GoogleGeoLocationMonitor(context);
  }
}
