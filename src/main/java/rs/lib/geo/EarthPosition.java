/*
 * Holds a fixed latitude and longitude; DayTimeCalculator reads both to place the sun and the
 * moon.
 */
package rs.lib.geo;

/**
 * A place on Earth in degrees: latitude north positive, longitude east positive.
 */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public EarthPosition copy() {
        return new EarthPosition(latitude, longitude);
    }

    @Override
    public String toString() {
        return "latitude=" + latitude + ", longitude=" + longitude;
    }
}
