/*
 * Adds detail lines to the shared weather widget views, each left empty when the moment weather is
 * not available.
 */
package yo.widget.inspector;

import android.content.Context;
import android.widget.RemoteViews;

import rs.lib.calendar.Strings;

import yo.app.R;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherWidget;
import yo.widget.WidgetConfig;

/**
 * The current weather in detail: description, feels-like, wind, pressure and humidity.
 */
public class InspectorWidget extends WeatherWidget {
    public InspectorWidget(Context context, WidgetConfig config) {
        super(context, config, "InspectorWidget", R.layout.inspector_widget_layout, InspectorWidgetConfigurationActivity.class);
    }

    @Override
    public RemoteViews createRemoteViews() {
        // Starts from the base views, so the location, temperature and icon are already set.
        RemoteViews rv = super.createRemoteViews();
        MomentWeather weather = locationHolder.getMomentModel().weather;
        // have gates every detail below except pressure, which updatePressure fills on its own.
        boolean have = weather.have;
        setTextAndColor(rv, R.id.description, have ? WeatherUtil.formatDescription(weather) : "");
        setTextAndColor(rv, R.id.feels_like, have ? WeatherUtil.formatFeelsLike(weather) : "");
        // The wind line is the localised word for Wind followed by the formatted speed.
        setTextAndColor(rv, R.id.wind, have ? Strings.get("Wind") + " " + WeatherUtil.formatWindSpeed(weather) : "");
        updatePressure(rv, R.id.pressure);
        setTextAndColor(rv, R.id.humidity, have ? WeatherUtil.formatHumidity(weather) : "");
        return rv;
    }
}
