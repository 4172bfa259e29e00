/*
 * Decides which touches on the map belong to a radar tile in the error state and turns a tap on
 * such a tile into a click. hasInterceptingTile converts the touch point to a location and asks
 * the TileParamsProvider which tile lies there for the current period. It claims the touch only
 * for a state-3 tile whose padded screen rectangle contains the point, and remembers that tile.
 * onTouch fires the click on ACTION_UP if the release is still inside the remembered tile's
 * rectangle, then forgets the tile. setTilePeriod must be called first, since nothing is
 * intercepted while the period is null.
 */
package yo.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import rs.lib.map.LatLng2;
import rs.lib.map.LatLngBounds2;
import rs.lib.map.Projection2;

import yo.radar.log.TileDimens;
import yo.radar.log.YoLog;
import yo.radar.tile.geo.TileCoord;
import yo.radar.tile.geo.TileGeometry;
import yo.radar.tile.view.TileTouchListener;

public class TileTouchHandler implements TileTouchListener {
    private final Projection2 mapProjector;
    private final TileParamsProvider tileParamsProvider;
    private OnMapTileClickListener tileClickListener;
    private TileParamsWithState selectedTile;
    private TimeMoment tilePeriod;

    public interface TileParamsProvider {
        TileParamsWithState getTileParams(LatLng2 latLng, TimeMoment tilePeriod, LatLngBounds2 mapBounds);
    }

    public interface OnMapTileClickListener {
        void onMapTileClick(TileParamsWithState tileParams);
    }

    public TileTouchHandler(Projection2 mapProjector, TileParamsProvider tileParamsProvider) {
        this.mapProjector = mapProjector;
        this.tileParamsProvider = tileParamsProvider;
    }

    public void setClickListener(OnMapTileClickListener tileClickListener) {
        this.tileClickListener = tileClickListener;
    }

    @Override
    public boolean hasInterceptingTile(MotionEvent event) {
        if (tilePeriod == null) {
            return false;
        }

        Point p = new Point(Math.round(event.getX()), Math.round(event.getY()));
        LatLng2 lat = mapProjector.fromScreenLocation(p);
        LatLngBounds2 mapBounds = mapProjector.getVisibleRegion().getBounds();

        // The visible map bounds are passed along so the provider can resolve the tile in the
        // current view.
        TileParamsWithState tile = tileParamsProvider.getTileParams(lat, tilePeriod, mapBounds);

        if (tile == null) {
            return false;
        }

        // Only tiles with state code 3, the error code, can intercept a touch.
        if (tile.getState() != 3) {
            return false;
        }

        YoLog.debug("YoRadar::MapTouchInterceptionListenerImpl", "hasInterceptingTile: tile=%s", tile.toString());

        // The rectangle is inset by the padding, so a touch near a tile's border is not
        // intercepted.
        RectF r = getTileRect(tile.getCoord());

        // View-local coordinates are compared with projected map points, which share the map
        // view's origin.
        if (r.contains(event.getX(), event.getY())) {
            // Kept for onTouch, which checks the release against the same tile.
            selectedTile = tile;
            YoLog.debug("YoRadar::MapTouchInterceptionListenerImpl", "hasInterceptingTile: button touch!");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        // Only the release is handled; other actions leave the selection in place.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            YoLog.debug("YoRadar::MapTouchInterceptionListenerImpl", "onTouch: ev=%s", ev);

            if (selectedTile != null) {
                RectF r = getTileRect(selectedTile.getCoord());

                // A press that moves out of the tile before release gives no click.
                if (r.contains(ev.getX(), ev.getY())) {
                    if (tileClickListener != null) {
                        tileClickListener.onMapTileClick(selectedTile);
                    }
                }
            }

            // The selection is cleared on every release, whether a click fired or not.
            selectedTile = null;
        }

        // Returns false on every path, so the event is never consumed here.
        return false;
    }

    /**
     * Projects the tile's north-west and south-east corners to the screen and insets each side by
     * TileDimens.padding. For example, corners (100,200) and (356,456) with padding 20 give
     * RectF(120,220,336,436).
     */
    private RectF getTileRect(TileCoord coord) {
        TileGeometry.TileBounds tb = TileGeometry.tileBounds(coord.getX(), coord.getY(), coord.getZoom());
        Point topLeft = mapProjector.toScreenLocation(new LatLng2(tb.getNorth(), tb.getWest()));
        Point bottomRight = mapProjector.toScreenLocation(new LatLng2(tb.getSouth(), tb.getEast()));
        int p = TileDimens.padding;

        return new RectF(
                topLeft.x + p,
                topLeft.y + p,
                bottomRight.x - p,
                bottomRight.y - p
        );
    }

    public void setTilePeriod(TimeMoment tilePeriod) {
        this.tilePeriod = tilePeriod;
    }
}
