/*
 * Extends the weather widget's views with two rows that are rebuilt on every update. addDays fills
 * the days container with five cells. addHours lets HourlyForecastBuilder produce five hourly
 * items, turning each into a cell as it arrives. Both rows stay empty while the location has no
 * info, and the widget also listens to the location's forecast, so a new forecast requests an
 * update too.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.calendar.DateNames;
import rs.lib.time.DateUtil;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cwf.Cwf;
import yo.widget.WeatherWidget;
import yo.widget.WidgetConfig;
import yo.widget.WidgetIconStyler;
import yo.widget.WidgetState;
import yo.widget.forecast.hourly.DayForecastCell;
import yo.widget.forecast.hourly.ForecastConfig;
import yo.widget.forecast.hourly.ForecastItemData;
import yo.widget.forecast.hourly.HourlyForecastBuilder;
import yo.widget.forecast.hourly.ShareHost;

/**
 * Current weather, the hourly forecast cells of HourlyForecastBuilder (each opens the app at its
 * hour) and a strip of daily forecast cells (day name, icon and the afternoon temperature) for the
 * next days.
 */
public class ForecastWidget extends WeatherWidget {
    private static final int DAY_COUNT = 5;
    private static final int HOUR_COUNT = 5;

    public ForecastWidget(Context context, WidgetConfig config) {
        super(context, config, "ForecastWidget", R.layout.forecast_widget_layout, ForecastWidgetConfigurationActivity.class);
        // Among the widgets shown, only this one sets the inherited refreshForecast flag.
        refreshForecast = true;
    }

    @Override
    protected void onStart() {
        // Subscribed before super.onStart, so the forecast listener is in place when the first
        // update is requested.
        locationHolder.getLocation().weather.forecast.onChange.add(modelListener);
        super.onStart();
    }

    @Override
    protected void onDispose() {
        locationHolder.getLocation().weather.forecast.onChange.remove(modelListener);
        super.onDispose();
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews rv = super.createRemoteViews();
        addDays(rv);
        addHours(rv);
        return rv;
    }

    private void addHours(RemoteViews rv) {
        // Cleared first so that the container holds only the cells added below.
        rv.removeAllViews(R.id.hours);
        if (info(locationHolder.getLocation()) == null) return;
        HourlyForecastBuilder builder = new HourlyForecastBuilder(locationHolder.getMomentModel().moment, locationHolder.getLocation());
        ForecastConfig config = new ForecastConfig();
        config.pointCount = HOUR_COUNT;
        builder.setConfig(config);
        builder.setIconSettings(ForecastItemData.fromWeather(getStyle(), locationHolder.getWidgetConfig()));
        builder.setShowTimes(true);
        builder.setPendingIntentFactory(this::createHourIntent);
        // Each item goes into this build's rv as the builder reports it, so the listener and all
        // settings must be in place before build() runs.
        builder.setListener(item -> rv.addView(R.id.hours, createHourViews(item)));
        builder.build();
    }

    private RemoteViews createHourViews(ShareHost item) {
        RemoteViews cell = new RemoteViews(context.getPackageName(), R.layout.forecast_hour_cell);
        cell.setTextViewText(R.id.hour_time, item.label);
        // OR-ing in 0xff000000 forces a fully opaque colour, whatever the top byte of the value
        // was.
        cell.setTextColor(R.id.hour_time, 0xff000000 | item.minTemp);
        cell.setTextViewText(R.id.hour_temperature, item.temperature);
        cell.setTextColor(R.id.hour_temperature, 0xff000000 | item.minTemp);
        // INVISIBLE rather than GONE keeps the icon's space in the cell.
        cell.setViewVisibility(R.id.hour_weather_icon, item.iconId != 0 ? View.VISIBLE : View.INVISIBLE);
        if (item.iconId != 0) WidgetIconStyler.applyIconStyle(cell, R.id.hour_weather_icon, item.description, item.iconId);
        if (item.clickIntent != null) cell.setOnClickPendingIntent(R.id.hour_container, item.clickIntent);
        return cell;
    }

    /**
     * Opens the main screen at the cell's local time; the current cell (time 0) opens it live.
     */
    private PendingIntent createHourIntent(int index, boolean isNow, LocationInfo info, long time) {
        // A time of 0 passes a null date; any other time is passed as DateUtil.formatDate text.
        Intent intent = AlarmIntents.createAlarmIntent(context, locationHolder.getLocation().getId(), null, time == 0 ? null : DateUtil.formatDate(time));
        return PendingIntent.getActivity(context, nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void addDays(RemoteViews rv) {
        rv.removeAllViews(R.id.days);
        Location location = locationHolder.getLocation();
        if (info(location) == null) return;
        ForecastWeather forecast = location.weather.forecast;
        float timeZone = location.getInfo().getTimeZone();
        long today = DateUtil.floorToDay(DateUtil.nowPlusHours(timeZone));
        List<String> dayNames = DateNames.getShortDayNames();
        WidgetState style = getStyle();
        for (int i = 0; i < DAY_COUNT; i++) {
            // Day i starts i × 86400000 ms (24 hours) after today, so i = 2 is the day after
            // tomorrow.
            long day = today + i * 86400000L;
            // Shifting the day start back by the zone's hours gives the bounds of the 24-hour
            // window searched for intervals; with zone +3, the window starts three hours earlier.
            long start = DateUtil.subtractHours(day, timeZone);
            List<WeatherInterval> intervals = forecast.findForecastIntervals(start, start + 86400000L);
            DayForecastCell cell = new DayForecastCell();
            cell.context = context;
            cell.layoutId = R.layout.forecast_day_cell;
            cell.textColor = 0xff000000 | style.textColor;
            cell.backgroundColor = 0;
            cell.setDayIndex(i);
            cell.setTodayIndex(0);
            // dayOfWeek counts from 1 and the name list from 0, hence the - 1.
            cell.setDayNameText(dayNames.get(DateUtil.dayOfWeek(day) - 1));
            cell.iconName = style.getIconSet();
            // With no intervals the day gets no icon; otherwise Cwf picks one interval of the day
            // by priority and intensity.
            WeatherInterval interval = intervals.isEmpty() ? null : Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);
            int icon = interval == null ? -1 : locationHolder.getIconPicker().pickForDayTime(interval.getWeather(), false);
            // An icon of -1 means none and hides the icon view.
            cell.setIconVisible(icon != -1);
            cell.iconOffset = icon;
            // The temperature is read at hour 14 of that day, shifted by the zone; NaN, when the
            // forecast has no value, leaves the text empty.
            float temperature = forecast.findTemperatureForGmt(DateUtil.subtractHours(DateUtil.dateAtHour(day, 14), timeZone));
            cell.setTemperatureText(Float.isNaN(temperature) ? "" : WeatherUtil.formatTemperature(temperature, false, true));
            // Every day cell opens the same widget click intent, not one per day.
            cell.setClickIntent(createClickIntent());
            rv.addView(R.id.days, cell.createViews());
        }
    }

    private static LocationInfo info(Location location) {
        return location.getInfo();
    }
}
