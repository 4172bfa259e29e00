/*
 * Holds the portrait and landscape sizes of a widget, read either from AppWidgetManager's options
 * Bundle or from four given numbers; isValid tells whether all four are known.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/**
 * Size of an app widget in dp, as the launcher reports it: min width and max height in portrait,
 * max width and min height in landscape.
 */
public class WidgetOptions {
    public int portraitWidth;
    public int portraitHeight;
    public int landscapeWidth;
    public int landscapeHeight;

    public WidgetOptions(Bundle options) {
        // Bundle.getInt returns 0 for a missing key, so a Bundle without size options yields a
        // size that isValid rejects.
        this(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT));
    }

    public WidgetOptions(int portraitWidth, int portraitHeight, int landscapeWidth, int landscapeHeight) {
        this.portraitWidth = portraitWidth;
        this.portraitHeight = portraitHeight;
        this.landscapeWidth = landscapeWidth;
        this.landscapeHeight = landscapeHeight;
    }

    public boolean isValid() {
        // Any side of 0 or less makes the size invalid, for example portrait=250x0.
        return portraitWidth > 0 && portraitHeight > 0 && landscapeWidth > 0 && landscapeHeight > 0;
    }

    @Override
    public String toString() {
        return "portrait=" + portraitWidth + "x" + portraitHeight + ", landscape=" + landscapeWidth + "x" + landscapeHeight;
    }
}
