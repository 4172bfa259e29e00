/*
 * Base for tasks that load one tile's image bytes; it holds the requested tile and its product and
 * reports both in toString. Tasks count as cacheable unless a subclass overrides isCacheable.
 */
package yo.radar.tile.load;

import java.util.Locale;

import yo.radar.tile.ForecaProduct;
import yo.radar.tile.TileParams;

public abstract class TileLoadTask extends LoadTask<byte[]> {
    protected final TileParams tile;
    protected ForecaProduct product;

    public TileLoadTask(TileParams tile) {
        this.tile = tile;
    }

    public TileParams getTile() {
        return this.tile;
    }

    @Override
    public String toString() {
        boolean hasData = (getResult() != null && getResult().length > 0);
        return String.format(Locale.US, "%s, success=%b, hasData=%b", this.tile, isSuccess(), hasData);
    }

    public void setProduct(ForecaProduct product) {
        this.product = product;
    }

    public boolean isCacheable() {
        return true;
    }
}
