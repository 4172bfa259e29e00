/*
 * Subclasses supply build, which returns the RemoteViews of the row.
 */
package yo.widget;

import android.widget.RemoteViews;

/**
 * An extra row a clock widget shows above or below its clock.
 */
public abstract class WidgetExtra {
    public abstract RemoteViews build();
}
