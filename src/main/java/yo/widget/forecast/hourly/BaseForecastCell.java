/*
 * Base of the forecast cells: callers fill the public layout, colour and image fields, and
 * createViews then builds the cell's RemoteViews from them.
 */
package yo.widget.forecast.hourly;

import android.content.Context;
import android.widget.RemoteViews;

/**
 * One cell of a widget's forecast strip, drawn from its own layout into RemoteViews.
 */
public abstract class BaseForecastCell {
    public Context context;
    public int layoutId;
    public int textColor;
    public int backgroundColor;
    public float backgroundAlpha;
    public int imageResource;

    public abstract RemoteViews createViews();
}
