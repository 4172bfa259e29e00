/*
 * Plain public flags, all true until a caller clears them.
 */
package yo.widget;

/**
 * Which sections the widget configuration screen shows.
 */
public class WidgetFeatures {
    public boolean showFont = true;
    public boolean showLocation = true;
    public boolean showControls = true;
    public boolean supported = true;
}
