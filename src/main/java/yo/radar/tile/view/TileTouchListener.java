/*
 * Lets the map's overlay ask whether a touch belongs to a tile and pass it every touch event.
 */
package yo.radar.tile.view;

import android.view.MotionEvent;

/**
 * Gets the touches on the map before the map does.
 */
public interface TileTouchListener {
    /**
     * @return true if a tile under the touch wants the whole gesture
     */
    boolean hasInterceptingTile(MotionEvent event);

    boolean onTouch(MotionEvent event);
}
