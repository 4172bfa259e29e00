/*
 * Holds the current TileState of each tile, keyed by x, y, zoom, period and layer id, and treats
 * unknown tiles as DEFAULT. setState records a change only if it is allowed. Loaded tiles may not
 * go back to DEFAULT or ERROR, and a high-res tile may not drop to low-res or LOADING. A rejected
 * change is asserted and reported to the crash reporter, and the stored state is left as it was.
 */
package yo.radar.tile;

import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.util.Utils;

public final class TileStateRegistry {
    private final HashMap<String, TileState> tileStates = new HashMap();

    public final void setState(TileParams p, TileState state) {
        Utils.processWorkerQueue();
        String key = this.createKey(p);
        TileState stored = this.tileStates.get(key);
        TileState curState = stored != null ? stored : TileState.DEFAULT;
        // Setting the state a tile already has is a no-op and is not logged.
        if (curState != state) {
            DebugLog.logDebugTagged("YoRadar::TileStateRegistry", "setState: " + p + "  " + curState + " -> " + state);
            boolean invalid = false;
            // Rejected pairs: LOADED_HIGH_RES to LOADING, LOADED_LOW_RES, DEFAULT or ERROR, and
            // LOADED_LOW_RES to DEFAULT or ERROR. So LOADED_LOW_RES to LOADED_HIGH_RES or to
            // LOADING is stored, and LOADED_HIGH_RES to LOADED_LOW_RES keeps LOADED_HIGH_RES.
            invalid = (curState == TileState.LOADED_HIGH_RES && state == TileState.LOADING) || (curState == TileState.LOADED_HIGH_RES && state == TileState.LOADED_LOW_RES) || (curState == TileState.LOADED_HIGH_RES && state == TileState.DEFAULT) || (curState == TileState.LOADED_LOW_RES && state == TileState.DEFAULT) || (curState == TileState.LOADED_LOW_RES && state == TileState.ERROR) || (curState == TileState.LOADED_HIGH_RES && state == TileState.ERROR);
            String mess = "Invalid state change " + curState + " -> " + state;
            if (invalid) {
                Utils.assertFalse(invalid, "Invalid state change " + curState + " -> " + state);
                com.crashlytics.android.Crashlytics.logException(new IllegalStateException(mess));
            } else {
                this.tileStates.put(key, state);
            }
        }
    }

    public final TileState getState(TileParams p) {
        TileState stored = this.tileStates.get(this.createKey(p));
        TileState curState = stored != null ? stored : TileState.DEFAULT;
        return curState;
    }

    private final String createKey(TileParams p) {
        int tileX = p.getTileX();
        int tileY = p.getTileY();
        int zoom = p.getZoom();
        String period = String.valueOf(p.getPeriod());
        ForecaProduct layer = p.getLayer();
        // Unlike TileOverlayWrapper's key, this key includes the period's string form and the
        // layer id, so the same tile at another period or layer has its own state.
        String key = tileX + ", " + tileY + ", " + zoom + ", " + period + ", " + layer.getLayerId();
        return key;
    }
}
