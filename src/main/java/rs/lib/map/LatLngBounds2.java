/*
 * Immutable rectangle given by northeast and southwest corners, testing whether a point lies
 * inside it.
 */
package rs.lib.map;

public final class LatLngBounds2 {
    private final LatLng2 northeast;
    private final LatLng2 southwest;

    public LatLngBounds2(LatLng2 northeast, LatLng2 southwest) {
        this.northeast = northeast;
        this.southwest = southwest;
    }

    public final LatLng2 getNortheast() {
        return this.northeast;
    }

    public final LatLng2 getSouthwest() {
        return this.southwest;
    }

    public final boolean contains(LatLng2 point) {
        boolean inLatitude = false;
        double latitude = point.getLatitude();
        boolean result = inLatitude;
        // Latitude must lie in [southwest, northeast] inclusive; only then is longitude checked,
        // otherwise the result is false.
        if(this.southwest.getLatitude() <= latitude) {
            if((latitude <= this.northeast.getLatitude() ? 1 : 0) != 0) {
                inLatitude = true;
            }

            result = inLatitude;
            if(!inLatitude) {
                return result;
            }

            result = this.containsLongitude(point.getLongitude());
        }

        return result;
    }

    // Handles bounds that cross the antimeridian
    private final boolean containsLongitude(double longitude) {
        // When southwest is east of northeast the box wraps, so either side counts: southwest 170,
        // northeast -170 accepts 175 and -175 but rejects 0.
        return this.southwest.getLongitude() <= this.northeast.getLongitude()?this.southwest.getLongitude() <= longitude && longitude <= this.northeast.getLongitude():this.southwest.getLongitude() <= longitude || longitude <= this.northeast.getLongitude();
    }
}
