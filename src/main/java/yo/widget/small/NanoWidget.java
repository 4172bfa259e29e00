/*
 * Drives the smallest home-screen widget by rebuilding its whole RemoteViews from the location's
 * moment model and pushing it to AppWidgetManager under this widget's id. onStart subscribes to
 * the model's changes, and each change calls requestUpdate. onDispose unsubscribes the same
 * listener. Each build sets the background, the formatted temperature, the weather icon and a
 * click intent on the container. A click arrives as onIntent, which opens the location activity.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;

/**
 * The smallest widget: temperature and weather icon; a tap opens the app at the widget's location.
 */
public class NanoWidget extends WidgetController {
    /**
     * Kept as one field so onDispose removes the very object that onStart added.
     */
    private EventListener<Event> modelListener = event -> requestUpdate();

    public NanoWidget(Context context, WidgetConfig config) {
        super(context, config, "NanoWidget");
    }

    @Override
    protected void onStart() {
        locationHolder.getMomentModel().onChange.add(modelListener);
        // Draws once at start, so the widget shows data before the first model change arrives.
        requestUpdate();
    }

    @Override
    protected void onDispose() {
        locationHolder.getMomentModel().onChange.remove(modelListener);
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.nano_widget_layout);
        updateBackground(rv, R.id.background);
        setTextAndColor(rv, R.id.temperature, WeatherUtil.formatTemperature(locationHolder.getMomentModel().weather, false));
        updateWeatherIcon(rv, R.id.weather_icon);
        rv.setOnClickPendingIntent(R.id.widget_container, createClickIntent());
        return rv;
    }

    @Override
    protected void updateRemoteViews() {
        // A fresh RemoteViews is built on every update and replaces the widget's content as a
        // whole.
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), createRemoteViews());
    }

    @Override
    public void onIntent(Intent intent) {
        openLocationActivity();
    }
}
