package yo.widget.forecast;

import android.content.Context;
import android.widget.RemoteViews;

import java.util.List;

import rs.lib.calendar.DateNames;
import rs.lib.time.DateUtil;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cwf.Cwf;
import yo.widget.WeatherWidget;
import yo.widget.WidgetConfig;
import yo.widget.WidgetState;
import yo.widget.forecast.hourly.DayForecastCell;

/**
 * Current weather plus a strip of daily forecast cells (day name, icon and the afternoon
 * temperature) for the next days.
 */
public class ForecastWidget extends WeatherWidget {
    private static final int DAY_COUNT = 5;

    public ForecastWidget(Context context, WidgetConfig config) {
        super(context, config, "ForecastWidget", R.layout.forecast_widget_layout, ForecastWidgetConfigurationActivity.class);
        refreshForecast = true;
    }

    @Override
    protected void onStart() {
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
        return rv;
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
            long day = today + i * 86400000L;
            long start = DateUtil.subtractHours(day, timeZone);
            List<WeatherInterval> intervals = forecast.findForecastIntervals(start, start + 86400000L);
            DayForecastCell cell = new DayForecastCell();
            cell.context = context;
            cell.layoutId = R.layout.forecast_day_cell;
            cell.textColor = 0xff000000 | style.textColor;
            cell.backgroundColor = 0;
            cell.setDayIndex(i);
            cell.setTodayIndex(0);
            cell.setDayNameText(dayNames.get(DateUtil.dayOfWeek(day) - 1));
            cell.iconName = style.getIconSet();
            WeatherInterval interval = intervals.isEmpty() ? null : Cwf.pickWeatherIntervalByPriorityAndIntensity(intervals);
            int icon = interval == null ? -1 : locationHolder.getIconPicker().pickForDayTime(interval.getWeather(), false);
            cell.setIconVisible(icon != -1);
            cell.iconOffset = icon;
            float temperature = forecast.findTemperatureForGmt(DateUtil.subtractHours(DateUtil.dateAtHour(day, 14), timeZone));
            cell.setTemperatureText(Float.isNaN(temperature) ? "" : WeatherUtil.formatTemperature(temperature, false, true));
            cell.setClickIntent(createClickIntent());
            rv.addView(R.id.days, cell.createViews());
        }
    }

    private static LocationInfo info(Location location) {
        return location.getInfo();
    }
}
