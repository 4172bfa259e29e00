/*
 * Plain holder whose fields a subclass or caller fills; ClockWidget reads layoutId from it to
 * choose the RemoteViews layout.
 */
package yo.widget.forecast.hourly;

/**
 * Collects what a widget shows before it is put into RemoteViews: the layout and its colours.
 */
public class WidgetViewBuilder {
    public int layoutId;
    public int backgroundRes;
    public int textColor;
    public float textAlpha;

    public void setLayout(int layoutId) {
        this.layoutId = layoutId;
    }
}
