/*
 * A mutable pair of angles; toString() gives, for example, "azimuth=180.0, elevation=-6.0".
 */
package rs.lib.astro;

/**
 * Where a body stands in the sky of a place, in degrees: azimuth from north through east,
 * elevation above the horizon (negative below it).
 */
public class AstroPoint {
    public double azimuth;
    public double elevation;

    public AstroPoint(double azimuth, double elevation) {
        this.azimuth = azimuth;
        this.elevation = elevation;
    }

    @Override
    public String toString() {
        return "azimuth=" + azimuth + ", elevation=" + elevation;
    }
}
