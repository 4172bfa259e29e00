/*
 * Feeds Google's tile requests to the tile provider held in TileOverlayOptions2.
 */
package yo.radar;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import rs.lib.map.overlay.TileOverlayOptions2;

final class TileProviderAdapter implements TileProvider {
    final TileOverlayOptions2 tileOverlayOptions;

    @Override
    public final Tile getTile(int x, int y, int zoom) {
        // Tiles are declared 256 by 256 pixels, and the provider is read anew on every request.
        return new Tile(256, 256, this.tileOverlayOptions.getTileProvider().getTile(x, y, zoom));
    }

    TileProviderAdapter(TileOverlayOptions2 tileOverlayOptions) {
        this.tileOverlayOptions = tileOverlayOptions;
    }
}
