/*
 * Adds an integer load-state code to TileParams. TileTouchHandler treats code 3 as an error tile,
 * and TileState maps the same codes.
 */
package yo.radar.tile;

import java.util.Locale;

public class TileParamsWithState extends TileParams {
    private int state = 0;

    public TileParamsWithState(TileParams tileParams, int state) {
        // highRes is not copied, so a copy always reports false; state plays no part in equals or
        // hashCode.
        super(tileParams.getCoord(), tileParams.getPeriod(), tileParams.getLayer());
        this.state = state;
    }

    public int getState() {
        return state;
    }

    @Override
    public String toString() {
        Object[] a = new Object[] {
                getTileX(),
                getTileY(),
                getState(),
                getPeriod().getTimeText()
        };

        return String.format(Locale.US, "x=%d, y=%d, state=%d, period=%s", a);
    }
}
