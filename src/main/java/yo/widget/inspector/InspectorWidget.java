package yo.widget.inspector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherWidgetController;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;

/**
 * The current weather in detail: description, feels-like, wind, pressure and humidity.
 */
public class InspectorWidget extends WidgetController {
    private final WeatherWidgetController weatherView;
    private EventListener<Event> modelListener = event -> requestUpdate();

    public InspectorWidget(Context context, WidgetConfig config) {
        super(context, config, "InspectorWidget");
        weatherView = new WeatherWidgetController(this);
    }

    @Override
    protected void onStart() {
        locationHolder.getMomentModel().onChange.add(modelListener);
        weatherView.refresh();
        requestUpdate();
    }

    @Override
    protected void onDispose() {
        locationHolder.getMomentModel().onChange.remove(modelListener);
        weatherView.activate();
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
        updateBackground(rv, R.id.background);
        WidgetConfig config = locationHolder.getWidgetConfig();
        LocationInfo info = locationHolder.getLocation().getInfo();
        MomentWeather weather = locationHolder.getMomentModel().weather;
        rv.setViewVisibility(R.id.location_name, config.showLocation ? View.VISIBLE : View.GONE);
        setTextAndColor(rv, R.id.location_name, info != null ? info.formatTitle() : "");
        setTextAndColor(rv, R.id.temperature, WeatherUtil.formatTemperature(weather, false));
        updateWeatherIcon(rv, R.id.weather_icon);
        boolean have = weather.have;
        setTextAndColor(rv, R.id.description, have ? WeatherUtil.formatDescription(weather) : "");
        setTextAndColor(rv, R.id.feels_like, have ? WeatherUtil.formatFeelsLike(weather) : "");
        setTextAndColor(rv, R.id.wind, have ? Strings.get("Wind") + " " + WeatherUtil.formatWindSpeed(weather) : "");
        updatePressure(rv, R.id.pressure);
        setTextAndColor(rv, R.id.humidity, have ? WeatherUtil.formatHumidity(weather) : "");
        weatherView.updateRemoteViews(rv);
        setTextColor(rv, R.id.update_time);
        rv.setViewVisibility(R.id.controls, config.isShowControls() ? View.VISIBLE : View.GONE);
        updateViews(rv);
        bindRefreshButton(rv);
        Intent settings = createWidgetIntent(InspectorWidgetConfigurationActivity.class);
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
        openLocationActivity();
    }
}
