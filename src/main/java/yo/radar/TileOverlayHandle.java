/*
 * Wraps one Google TileOverlay returned by addTileOverlay, so callers can change its visibility,
 * remove it or refresh its tiles through the TileOverlay2 interface; each call is forwarded to the
 * wrapped overlay.
 */
package yo.radar;

import com.google.android.gms.maps.model.TileOverlay;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.map.overlay.TileOverlay2;

public final class TileOverlayHandle implements TileOverlay2 {
    final TileOverlay overlay;

    TileOverlayHandle(TileOverlay tileOverlay) {
        this.overlay = tileOverlay;
    }

    @Override
    public boolean isVisible() {
        TileOverlay tileOverlay = this.overlay;
        Intrinsics.checkExpressionValueIsNotNull(tileOverlay, "tileOverlay");
        return tileOverlay.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        TileOverlay tileOverlay = this.overlay;
        Intrinsics.checkExpressionValueIsNotNull(tileOverlay, "tileOverlay");
        tileOverlay.setVisible(visible);
    }

    @Override
    public void remove() {
        this.overlay.remove();
    }

    @Override
    public void clearTileCache() {
        // Dropping cached tiles makes the map request them again through the tile provider.
        this.overlay.clearTileCache();
    }
}
