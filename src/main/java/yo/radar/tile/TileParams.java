/*
 * Describes one radar tile request: map tile coordinate, time period, product layer and a high-res
 * flag. Equality uses the coordinate and period only, and hashCode uses the coordinate only. So
 * two params that differ just in layer or high-res are equal, while the same coordinate at another
 * period gives the same hash but is not equal.
 */
package yo.radar.tile;

import java.util.Locale;

import yo.radar.tile.geo.TileCoord;

public class TileParams {
    private TimeMoment tilePeriod;
    private TileCoord coord;
    private ForecaProduct layer;
    private boolean highRes;

    /**
     * The copy constructor keeps highRes; the other constructors leave it false.
     */
    public TileParams(TileParams p) {
        this(p.getTileX(), p.getTileY(), p.getZoom(), p.getPeriod(), p.getLayer());
        highRes = p.highRes;
    }

    public TileParams(int x, int y, int zoom, TimeMoment period, ForecaProduct layer) {
        this(new TileCoord(x, y, zoom), period, layer);
    }

    public TileParams(TileCoord coord, TimeMoment period, ForecaProduct layer) {
        this.tilePeriod = period;
        this.coord = coord;
        this.layer = layer;
    }

    public TimeMoment getPeriod() {
        return tilePeriod;
    }

    public int getTileX() {
        return coord.getX();
    }

    public int getTileY() {
        return coord.getY();
    }

    public TileCoord getCoord() {
        return coord;
    }

    @Override
    public int hashCode() {
        // Hashing on the coordinate alone stays consistent with equals, since equal params always
        // share a coordinate.
        return coord.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof TileParams) {
            TileParams d = (TileParams) o;

            // Layer and highRes are not compared.
            return coord.equals(d.getCoord()) && tilePeriod.equals(d.getPeriod());
        }

        return false;
    }

    @Override
    public String toString() {
        Object[] a = new Object[]{
                coord,
                getPeriod().getTimeText(),
                isHighRes(),
                layer.getLayerId()
        };

        return String.format(Locale.US, "%s, period=%s, highRes=%b, layerId=%d", a);
    }

    public int getZoom() {
        return coord.getZoom();
    }

    public ForecaProduct getLayer() {
        return layer;
    }

    public void setHighRes(boolean highRes) {
        this.highRes = highRes;
    }

    public boolean isHighRes() {
        return highRes;
    }
}
