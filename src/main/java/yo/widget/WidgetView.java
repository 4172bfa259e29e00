/*
 * Base for views that fill a widget's RemoteViews for its WidgetController. refresh, activate and
 * updateRemoteViews call the subclass's bindViews, onActivate and populateViews, and activate sets
 * the activated flag first.
 */
package yo.widget;

import android.widget.RemoteViews;

public abstract class WidgetView {
    protected boolean activated;
    protected WidgetController controller;

    protected abstract void bindViews();

    protected abstract void onActivate();

    protected abstract void populateViews(RemoteViews remoteViews);

    public WidgetView(WidgetController controller) {
        this.controller = controller;
    }

    public void refresh() {
        bindViews();
    }

    public void activate() {
        this.activated = true;
        onActivate();
    }

    public void updateRemoteViews(RemoteViews remoteViews) {
        populateViews(remoteViews);
    }

    protected void setText(RemoteViews views, int resId, String text) {
        views.setTextViewText(resId, text);
        setTextColor(views, resId);
    }

    protected void setTextColor(RemoteViews views, int viewId) {
        // Sets the top byte of the style's text color to all ones, so the text is fully opaque
        // whatever alpha the style holds.
        views.setTextColor(viewId, -16777216 | this.controller.getStyle().textColor);
    }
}
