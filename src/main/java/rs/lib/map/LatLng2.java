/*
 * Immutable latitude/longitude pair with value equality, used as the coordinate type across the
 * map classes.
 */
package rs.lib.map;

public final class LatLng2 {
    private final double latitude;
    private final double longitude;

    public LatLng2(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }

    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof LatLng2) {
                LatLng2 that = (LatLng2)other;
                // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching the
                // bit-based hashCode.
                if(Double.compare(this.latitude, that.latitude) == 0 && Double.compare(this.longitude, that.longitude) == 0) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public int hashCode() {
        long bits = Double.doubleToLongBits(this.latitude);
        // Folds each double's 64 bits into an int as Double.hashCode does, then combines them as
        // lat*31 + lng; (0.0, 0.0) gives 0.
        int latitudeHash = (int)(bits ^ bits >>> 32);
        bits = Double.doubleToLongBits(this.longitude);
        return latitudeHash * 31 + (int)(bits ^ bits >>> 32);
    }

    public String toString() {
        return "YoLatLng(latitude=" + this.latitude + ", longitude=" + this.longitude + ")";
    }
}
