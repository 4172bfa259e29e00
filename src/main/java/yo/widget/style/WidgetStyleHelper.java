/*
 * Static setters that style views inside RemoteViews. Three of them name a view method
 * (setColorFilter, setImageAlpha, setBackgroundColor) for the host process to call with an int
 * argument. The fourth sets text size in density-independent pixels.
 */
package yo.widget.style;

import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * Colour, alpha and text size setters for views inside RemoteViews.
 */
public class WidgetStyleHelper {

    public static void setColorFilter(RemoteViews rv, int viewId, int color) {
        rv.setInt(viewId, "setColorFilter", color);
    }

    public static void setImageAlpha(RemoteViews rv, int viewId, int alpha) {
        rv.setInt(viewId, "setImageAlpha", alpha);
    }

    public static void setBackgroundColor(RemoteViews rv, int viewId, int color) {
        rv.setInt(viewId, "setBackgroundColor", color);
    }

    public static void setTextSize(RemoteViews rv, int viewId, float sizeDp) {
        // Dip units keep the text at the same physical size on screens of any density.
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, sizeDp);
    }
}
