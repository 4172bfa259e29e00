package yo.radar;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.map.MapView;

/**
 * One shared factory; every map view it creates is backed by Google Maps.
 */
public final class RadarViewFactory {
    public static final RadarViewFactory instance = new RadarViewFactory();

    private RadarViewFactory() {
    }

    public final MapView createMapView(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Each call creates a new view.
        return new GoogleMapAdapter(context);
    }
}
