/*
 * Sits over the map as a frame and lets a listener see every touch before the map does. On
 * ACTION_DOWN it asks the listener whether a tile under the finger wants the gesture, and keeps
 * that answer for the rest of the gesture. While the answer is true, the gesture is taken from the
 * children (by standard Android dispatch, they get ACTION_CANCEL) and the remaining events reach
 * onTouchEvent.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Lies over the map and takes a gesture away from it when the listener has a tile under the
 * touch; every touch is shown to the listener.
 */
public class MapTouchInterceptView extends FrameLayout {
    private TileTouchListener listener;
    private boolean intercepting;

    public MapTouchInterceptView(Context context) {
        super(context);
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapTouchInterceptionListener(TileTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener == null) {
            return false;
        }
        // The choice is made only at the start of a gesture; MOVE and UP events reuse the stored
        // flag.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            intercepting = listener.hasInterceptingTile(ev);
        }
        listener.onTouch(ev);
        return intercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener == null || !intercepting) {
            return false;
        }
        listener.onTouch(ev);
        // Returning true keeps the rest of the intercepted gesture coming to this view.
        return true;
    }
}
