/*
 * Serves raw tile bytes to a map overlay for one fixed time period and product layer. getTile
 * wraps the x, y and zoom in TileParams, marks the tile high-res when the zoom equals the
 * repository's base zoom, and reads it from the TileRepository. Any Throwable from the repository
 * is logged and turned into a null tile. When DebugFlags.crashOnError is set, the error is instead
 * rethrown later on the UI handler's thread.
 */
package yo.radar.tile;

import android.os.Handler;

import rs.lib.map.overlay.TileProvider2;
import rs.lib.util3.DebugFlags;

import yo.radar.log.YoLog;
import yo.radar.tile.compose.TileData;
import yo.radar.tile.compose.TileRepository;

public class TileDataProvider implements TileProvider2 {
    private final TileRepository dataSource;
    private final TimeMoment tilePeriod;
    private final ForecaProduct tileLayer;
    private Handler uiHandler;
    private byte[] data;

    public TileDataProvider(TileRepository dataSource, TimeMoment tilePeriod, ForecaProduct tileLayer) {
        this.dataSource = dataSource;
        this.tilePeriod = tilePeriod;
        this.tileLayer = tileLayer;
    }

    @Override
    public byte[] getTile(int tileX, int tileY, int zoom) {
        TileParams tp = new TileParams(tileX, tileY, zoom, tilePeriod, tileLayer);
        int baseZoom = dataSource.getBaseZoom();
        // For example, with base zoom 6 a request at zoom 6 is high-res and one at zoom 7 is not.
        if (baseZoom == zoom) {
            tp.setHighRes(true);
        }

        TileData tileData = fetchTileData(tp);

        byte[] data;
        if (tileData == null) {
            data = null;
            YoLog.warning("NewRadarTileProvider", "getTile: tile data empty for %s", tp);
            return data;
        }

        data = tileData.data;

        return data;
    }

    private TileData fetchTileData(TileParams tp) {
        try {
            return dataSource.getTile(tp);
        } catch (Throwable e) {
            YoLog.warning("NewRadarTileProvider", "getTile: --ERROR--: %s", e);
            e.printStackTrace();

            if (DebugFlags.crashOnError) {
                reportTileError(e);
            }
        }

        return null;
    }

    private void reportTileError(Throwable e) {
        // The crash is posted to the UI handler rather than thrown here, so it does not happen on
        // the thread calling getTile; if setHandler was never called, nothing is thrown.
        if (uiHandler != null) uiHandler.post(() -> crashOnError(e));
    }

    private static void crashOnError(final Throwable e) {
        throw new RuntimeException("CRASH from TileProvider.getTile", e);
    }

    public void setHandler(Handler h) {
        uiHandler = h;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
