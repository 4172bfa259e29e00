/*
 * A plain data holder for the small clock widget. Every field is public and each setter only
 * assigns its field, so values can be set either way before the widget reads them. Through
 * WidgetViewBuilder it also carries the chosen layout id and colours.
 */
package yo.widget.clock.builder;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import yo.widget.forecast.hourly.WidgetViewBuilder;

/**
 * What the small clock widget shows: time or date pattern, title, temperature, icon and intents.
 */
public class ClockWidgetBuilder extends WidgetViewBuilder {
    /**
     * minTemp, hasSubtitle, title and iconRes have no setters and are assigned directly.
     */
    public int minTemp;
    public boolean hasSubtitle;
    public String title;
    public int iconRes;
    public String time;
    public String subtitle;
    public String date;
    public String offset;
    public String datePattern;
    public String temperature;
    public boolean weatherValid;
    public String description;
    public boolean dark;
    /**
     * An int here, unlike the float textAlpha inherited from WidgetViewBuilder.
     */
    public int alpha;
    /**
     * There are three separate intents, for refresh, a tap on the widget and a tap on the date;
     * each stays null until set.
     */
    public PendingIntent refreshIntent;
    public PendingIntent clickIntent;
    public PendingIntent calendarIntent;
    /**
     * Nested RemoteViews for the rows above and below the clock.
     */
    public RemoteViews topExtra;
    public RemoteViews bottomExtra;

    public void setTime(String time) {
        this.time = time;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setWeatherValid(boolean weatherValid) {
        this.weatherValid = weatherValid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setRefreshIntent(PendingIntent refreshIntent) {
        this.refreshIntent = refreshIntent;
    }

    public void setClickIntent(PendingIntent clickIntent) {
        this.clickIntent = clickIntent;
    }

    public void setCalendarIntent(PendingIntent calendarIntent) {
        this.calendarIntent = calendarIntent;
    }

    public void setTopExtra(RemoteViews topExtra) {
        this.topExtra = topExtra;
    }

    public void setBottomExtra(RemoteViews bottomExtra) {
        this.bottomExtra = bottomExtra;
    }
}
