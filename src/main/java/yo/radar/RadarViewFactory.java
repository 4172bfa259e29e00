package yo.radar;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.map.MapView;
import rs.lib.map.PlainMapView;

/**
 * One shared factory; every map view it creates is backed by Google Maps, or by the plain
 * stand-in map where Google Play services are missing (as under Robolectric).
 */
public final class RadarViewFactory {
    public static final RadarViewFactory instance = new RadarViewFactory();

    private RadarViewFactory() {
    }

    public final MapView createMapView(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Each call creates a new view.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return new PlainMapView(context);
        return new GoogleMapAdapter(context);
    }
}
