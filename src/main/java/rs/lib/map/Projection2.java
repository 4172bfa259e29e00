package rs.lib.map;

import android.graphics.Point;

/**
 * Converts between map coordinates and screen pixels and reports the visible region.
 */
public interface Projection2 {

    VisibleRegion2 getVisibleRegion();

    Point toScreenLocation(LatLng2 location);
    LatLng2 fromScreenLocation(Point point);
}
