/*
 * Wraps a TileOverlay2 and tracks which tiles it holds, keyed by x, y and zoom. It also tracks
 * whether it has been shown, whether its drawn tiles need a reset, and whether its tile map became
 * empty. removeTile marks a reset as needed once the overlay has been shown and still held tiles,
 * and the next show then clears the overlay's tile cache through reset. show, removeTile and reset
 * each call Utils.processWorkerQueue before doing anything else.
 */
package yo.radar.tile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.map.overlay.TileOverlay2;
import rs.lib.util.Utils;

import yo.radar.log.YoLog;

public class TileOverlayWrapper {
    private boolean shown;
    private boolean needsReset;
    private boolean emptied;
    private TileOverlay2 overlay;
    /**
     * The key ignores period and layer, so adding a tile at the same x, y and zoom replaces the
     * earlier entry.
     */
    private Map<String, TileParams> tilesByKey = new HashMap<>();

    public TileOverlayWrapper(TileOverlay2 overlay) {
        this.overlay = overlay;
    }

    public void setVisible(boolean visible) {
        if (overlay.isVisible() != visible) {
            overlay.setVisible(visible);
        }
    }

    public void removeOverlay() {
        overlay.remove();
    }

    public void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public boolean needsResetFlag() {
        return needsReset;
    }

    public boolean isVisible() {
        return overlay.isVisible();
    }

    public boolean isEmptied() {
        return emptied;
    }

    public void setEmptied(boolean emptied) {
        this.emptied = emptied;
    }

    public void addTile(TileParams tile) {
        tilesByKey.put(tileKey(tile), tile);
        // Adding any tile clears the emptied flag, which removeTile sets again once the map is
        // empty.
        emptied = false;
    }

    public void removeTile(TileParams pp) {
        Utils.processWorkerQueue();

        // The emptiness is taken before removal, so removing from an already empty map never
        // requests a reset.
        boolean wasEmpty = tilesByKey.isEmpty();

        tilesByKey.remove(tileKey(pp));
        if (tilesByKey.isEmpty() && !emptied) {
            emptied = true;
        }

        // A reset is requested only after the overlay has been shown once and only if it held
        // tiles before this removal.
        if (shown && !wasEmpty) {
            setNeedsReset(true);
        }
    }

    /**
     * Format with Locale.US keeps ASCII digits, so tile x=3, y=5, zoom=6 always gives "3_5_6".
     */
    public static String tileKey(TileParams pp) {
        Object[] a = new Object[]{
                pp.getTileX(),
                pp.getTileY(),
                pp.getZoom(),
        };

        return String.format(Locale.US, "%d_%d_%d", a);
    }

    public void show() {
        Utils.processWorkerQueue();
        boolean needReset = this.needsResetFlag();
        boolean visible = this.isVisible();

        YoLog.debug("YoRadar::TileOverlayWrapper", "show: visible=%b, needsReset=%b", visible, needReset);

        // shown is set only when this call makes a hidden overlay visible; an overlay that was
        // already visible leaves the flag as it was.
        if (!visible) {
            setVisible(true);
            shown = true;
        }

        // A pending reset is carried out on show, so tile removals made while hidden take effect
        // when the overlay appears.
        if (needReset) {
            reset();
        }
    }

    public boolean isShown() {
        return shown;
    }

    public void reset() {
        Utils.processWorkerQueue();

        YoLog.debug("YoRadar::TileOverlayWrapper", "reset");

        // Drops the overlay's drawn tiles so the map asks for them again; the tile map is not
        // cleared here.
        overlay.clearTileCache();
        setNeedsReset(false);
    }

    public boolean hasTiles() {
        return !tilesByKey.isEmpty();
    }

}
