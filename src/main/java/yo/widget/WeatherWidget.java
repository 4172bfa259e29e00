/*
 * Base for the weather widgets. createRemoteViews builds a fresh RemoteViews from the given layout
 * on every call and fills it from the location holder's moment model and widget config, and
 * updateRemoteViews pushes the result to AppWidgetManager. onStart subscribes modelListener to the
 * moment model so that any change requests another update, and onDispose unsubscribes it.
 * Subclasses extend createRemoteViews by calling it first and then adding their own views.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;

/**
 * A widget of the current weather: location, temperature, icon and the weather age, with refresh and
 * settings buttons when the widget shows controls (the mini, inspector and forecast widgets).
 */
public abstract class WeatherWidget extends WidgetController {
    private final WeatherWidgetController weatherView;
    private final int layoutId;
    private final Class<? extends WidgetConfigurationActivity> configurationActivity;
    /**
     * Protected so that subclasses can subscribe the same listener to further models, as the
     * forecast widget does.
     */
    protected EventListener<Event> modelListener = event -> requestUpdate();

    protected WeatherWidget(Context context, WidgetConfig config, String name, int layoutId, Class<? extends WidgetConfigurationActivity> configurationActivity) {
        super(context, config, name);
        weatherView = new WeatherWidgetController(this);
        this.layoutId = layoutId;
        this.configurationActivity = configurationActivity;
    }

    @Override
    protected void onStart() {
        locationHolder.getMomentModel().onChange.add(modelListener);
        weatherView.refresh();
        // Requests a first update at once instead of waiting for a model change.
        requestUpdate();
    }

    @Override
    protected void onDispose() {
        locationHolder.getMomentModel().onChange.remove(modelListener);
        weatherView.activate();
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);
        updateBackground(rv, R.id.background);
        WidgetConfig config = locationHolder.getWidgetConfig();
        LocationInfo info = locationHolder.getLocation().getInfo();
        rv.setViewVisibility(R.id.location_name, config.showLocation ? View.VISIBLE : View.GONE);
        // Falls back to an empty title while the location has no info.
        setTextAndColor(rv, R.id.location_name, info != null ? info.formatTitle() : "");
        setTextAndColor(rv, R.id.temperature, WeatherUtil.formatTemperature(locationHolder.getMomentModel().weather, false));
        updateWeatherIcon(rv, R.id.weather_icon);
        weatherView.updateRemoteViews(rv);
        setTextColor(rv, R.id.update_time);
        rv.setViewVisibility(R.id.controls, config.isShowControls() ? View.VISIBLE : View.GONE);
        updateViews(rv);
        bindRefreshButton(rv);
        Intent settings = createWidgetIntent(configurationActivity);
        // A fresh request code for each PendingIntent keeps FLAG_UPDATE_CURRENT from overwriting
        // another intent of this widget that has an equal Intent.
        rv.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, nextRequestCode(), settings, PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setOnClickPendingIntent(R.id.widget_container, createClickIntent());
        return rv;
    }

    @Override
    protected void updateRemoteViews() {
        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), createRemoteViews());
    }

    @Override
    public void onIntent(Intent intent) {
        // Any intent delivered to the widget opens the location activity; the intent's contents
        // are not read.
        openLocationActivity();
    }
}
