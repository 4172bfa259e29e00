/*
 * Builds the data for one location's small clock widget from a MomentModel into a
 * ClockWidgetBuilder. Callers configure the controller with setSettings, setSize, setBold,
 * setCalendarEnabled and the extras, then call buildRemoteViews. Settings must be set before
 * setSize, because the size check reads settings.isDark. buildRemoteViews picks a layout from size
 * and alarm flag, chooses background and text colors, and fills time and date either as ready
 * strings on old platforms or as offset plus pattern on newer ones. It then adds title,
 * temperature and weather icon, plus intents and extras when the calendar option is on.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.util.List;
import java.util.Locale;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.android.util.PackageUtils;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.util2.ResourceUtils;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeText;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.widget.WidgetController;
import yo.widget.WidgetExtra;
import yo.widget.WidgetIconStyler;
import yo.widget.clock.builder.ClockWidgetBuilder;
import yo.widget.forecast.hourly.ForecastItemData;
import yo.widget.forecast.hourly.WidgetViewBuilder;
import yo.widget.forecast.hourly.style.IconColors;

public class ClockWidgetController {
    private boolean calendarEnabled;
    private WidgetExtra topExtra;
    private WidgetExtra bottomExtra;
    private ForecastItemData settings;
    private Context context;
    private final Location location;
    private final Moment moment;
    private final MomentModel model;
    private int cellWidth;
    private int cellHeight;
    private int iconSize;
    private boolean bold;
    /**
     * True below API 17; in that case the time and date are formatted here into text instead of
     * being passed as a pattern.
     */
    private final boolean legacyApi;
    private LegacyLayout legacyLayout;
    private LegacyBuilder legacyBuilder;
    public Signal updateCallbacks = new Signal<>();
    /**
     * Drawable resource id; a value of 0 or less means the default background is used.
     */
    public int backgroundOverride = 0;
    /**
     * When non-null, replaces both text color and alpha, including the highlight for the selected
     * location.
     */
    public IconColors.Tint colorOverride;

    public ClockWidgetController(MomentModel model) {
        this.context = SystemContext.getInstance().getContext();
        this.model = model;
        this.moment = model.moment;
        this.location = model.location;
        legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (legacyApi) {
            legacyLayout = new LegacyLayout();
            this.legacyBuilder = new LegacyBuilder();
        }
    }

    /**
     * Width and height are in pixels. The icon size becomes the minimum big height in dp when the
     * widget is big enough, otherwise 32.
     */
    public void setSize(int width, int height, boolean sizeChanged) {
        cellWidth = width;
        cellHeight = height;
        iconSize = isBigEnough(cellHeight) ? getMinBigHeight() : 32;
    }

    /**
     * Always false below API 16. Otherwise the height must reach the minimum big height in dp, and
     * the width must reach 300 dp less the config button width for light widgets. For example, if
     * that button dimension is 48 dp, a 260 dp light widget passes while a dark one of the same
     * width fails.
     */
    private boolean isBigEnough(int cellHeight) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return false;
        int h = LayoutDirectionUtils.toDp(context, cellHeight);
        if (h < getMinBigHeight()) {
            return false;
        }

        int minWidth = 300;
        if (!settings.isDark) {
            minWidth -= ResourceUtils.pxToDp(context.getResources(), R.dimen.widget_config_button_touch_width);
        }
        int w = LayoutDirectionUtils.toDp(context, cellWidth);
        if (w < minWidth) {
            return false;
        }

        return true;
    }

    /**
     * The dimension resource is converted to dp, so it compares directly with the dp heights in
     * isBigEnough.
     */
    public int getMinBigHeight() {
        return ResourceUtils.pxToDp(context.getResources(), R.dimen.small_clock_widget_min_big_height);
    }

    /**
     * Returns null when no LocationInfo exists for the resolved id, so callers must handle a null
     * builder. The alarm flag picks the bold layout variant, and a big enough size switches to the
     * 58 variants, again bold when there is an alarm.
     */
    public WidgetViewBuilder buildRemoteViews() {
        ClockWidgetBuilder b = new ClockWidgetBuilder();

        int layoutRes = settings.hasAlarm ? R.layout.clock_small_widget_layout_bold : R.layout.clock_small_widget_layout;
        if (isBigEnough(cellHeight)) {
            layoutRes = R.layout.clock_small_widget_layout_58;
            if (settings.hasAlarm) {
                layoutRes = R.layout.clock_small_widget_layout_58_bold;
            }
        }
        b.setLayout(layoutRes);

        int defaultBackgroundRes = settings.isNight ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
        int value = backgroundOverride > 0 ? backgroundOverride : defaultBackgroundRes;
        b.backgroundRes = value;

        String locationId = location.getResolvedId();
        String selectedLocationId = YoHost.getInstance().getLocationMomentState().getLocationId();
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        // The location currently selected in the app is highlighted with alpha 0.8 and color
        // 0xff117eb1, except when it is the home location.
        boolean selected = Utils.areEqual(locationId, selectedLocationId) && !Utils.areEqual(locationId, homeId);
        float alpha = settings.temperature;
        int textColor = settings.maxTemp;
        if (selected) {
            alpha = 0.8f;
            textColor = 0xff117eb1;
        }
        b.textColor = textColor;
        b.textAlpha = alpha;
        if (colorOverride != null) {
            b.textColor = colorOverride.color;
            b.textAlpha = colorOverride.alpha;
        }
        b.minTemp = settings.minTemp;

        if (legacyApi) {
            TimeFormat clock = SystemContext.getInstance().getClock();
            long time = moment.getCurrentLocalTime();
            String longTime = clock.formatWithOptions(time, false, false);

            b.setTime(longTime);

            String subtitle = clock.getAmPm(time);
            // The subtitle is flagged as absent when the clock returns an empty or null AM/PM
            // text.
            b.hasSubtitle = !TextUtils.isEmpty(subtitle);
            b.setSubtitle(subtitle);

            List<String> weekDayNames = DateNames.getTwoLetterDayNames();
            long currentLocal = moment.getCurrentLocalTime();
            int dayOfWeek = DateUtil.dayOfWeek(currentLocal);
            // The day of week is used as one-based, hence the minus one; the month is used as an
            // index with no offset.
            String dayName = weekDayNames.get(dayOfWeek - 1);
            String dayMonth = String.valueOf(DateUtil.dayOfMonth(currentLocal));
            int month = DateUtil.monthOf(currentLocal);
            String monthName = (String) DateNames.getShortMonthNames().get(month);
            String locale = Strings.getLanguage(Strings.getLocale());
            String composite = TimeText.formatDateParts(dayName, monthName, dayMonth, locale);

            b.setDate(composite);
        }
        else {
            // On newer platforms only the offset text and a date pattern are passed, and the rest
            // is left to the layout.
            String offsetText = TimeText.formatGmtOffset(moment.getTimeZone() + TimeText.getHourFormat() / 60f);
            b.setOffset(offsetText);
            b.setDatePattern(getDatePattern());
        }

        // This lookup runs after the builder is partly filled; a null return discards that work.
        LocationInfo li = LocationInfoCollection.geti().get(locationId);
        if (li == null) {
            DebugLog.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
            return null;
        }
        b.title = li.formatTitle();

        MomentWeather weather = model.weather;
        b.setTemperature(WeatherUtil.formatTemperature(weather, false));

        // The icon is set only when weather data is present and not expired, so stale weather
        // leaves the builder's default icon. The icon resource is the style's base resource plus
        // the picker's day or night offset.
        boolean weatherValid = weather.have && !weather.isExpired();
        int weatherVisibility = weatherValid ? View.VISIBLE : View.INVISIBLE;
        b.setWeatherValid(weatherVisibility == View.VISIBLE);
        b.setDescription(settings.description);

        if (weatherVisibility == View.VISIBLE) {
            boolean night = model.isNight();
            int iconRes = WidgetIconStyler.getDefaultIconRes(settings.description) + pickIcon(weather, night);
            b.iconRes = iconRes;
        }

        if (weather.have && !weather.isExpired()) {
            formatWind(weather);
        }

        b.setDark(settings.isDark);
        // 51 is about 20 percent of 255, so bold widgets are drawn faint.
        b.setAlpha(bold ? 51 : 255);

        // Bold widgets skip the whole calendar section, including the refresh and click intents
        // and both extras.
        if (!bold && isCalendarEnabled()) {
            b.setRefreshIntent(WidgetController.createBroadcastIntent(context, settings.styleId, location.getId(), 6));
            // Each PendingIntent gets a fresh request code from the shared counter, so it does not
            // match one created earlier with the same intent.
            b.setClickIntent(PendingIntent.getActivity(context, ++WidgetController.requestCounter, ActivityLauncher.createEmptyIntent(), 0));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName("com.google.android.gmtCalendar", "com.android.gmtCalendar.LaunchActivity"));
            // The calendar intent is attached only when some installed activity can handle it.
            if (PackageUtils.canResolve(context, intent)) {
                b.setCalendarIntent(PendingIntent.getActivity(context, ++WidgetController.requestCounter, intent, 0));
            }

            WidgetExtra top = topExtra;
            if (top != null) {
                b.setTopExtra(top.build());
            }
            WidgetExtra bottom = bottomExtra;
            if (bottom != null) {
                b.setBottomExtra(bottom.build());
            }
        }

        return b;
    }
    /**
     * Returns null when the wind speed is NaN. Speed and gusts are formatted as absolute values,
     * and gusts are added as a range only when they differ by more than 0.01; for example, speed 5
     * with gusts 8 gives "5-8 unit", while 5 with 5.005 gives "5 unit". The direction is appended
     * as "Variable" or, if not NaN, in parentheses.
     */
    protected String formatWind(MomentWeather weather) {
        Wind w = weather.wind;
        float speedValue = w.speed.getValue();
        if (Float.isNaN(speedValue)) {
            return null;
        }

        String text = WeatherPrefs.getInstance().formatValue("wind_speed", Math.abs(speedValue), false);
        float gustsSpeedValue = w.gustsSpeed.getValue();
        if (!Float.isNaN(gustsSpeedValue) && Math.abs(Math.abs(speedValue) - Math.abs(gustsSpeedValue)) > 0.01) {
            text += "-" + WeatherPrefs.getInstance().formatValue("wind_speed", Math.abs(gustsSpeedValue), false);
        }
        text += " " + UnitNames.getName(WeatherPrefs.getInstance().getUnits().getUnit("wind_speed"));
        if (w.direction.variable) {
            text += " " + Strings.get("Variable");
        }
        else {
            float directionValue = w.direction.getValue();
            if (!Float.isNaN(directionValue)) {
                String directionText = WeatherUtil.formatWindDirection(directionValue, true, false);
                text += " (" + directionText + ")";
            }
        }
        return text;
    }

    private int pickIcon(MomentWeather weather, boolean night) {
        WeatherIconPicker p = new WeatherIconPicker();
        return p.pickForDayTime(weather, night);
    }

    /**
     * Below API 18 a fixed "EE dd MMM" pattern is used; otherwise the locale's best pattern for
     * the skeleton "EE MMMM dd" is used.
     */
    private String getDatePattern() {
        StringBuilder out = new StringBuilder();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            out.append("EE dd MMM");
        }
        else {
            Locale locale = Locale.getDefault();
            out.append(DateFormat.getBestDateTimePattern(locale, "EE MMMM dd"));
        }
        return out.toString();
    }

    /**
     * Besides setting the alpha, bold also suppresses the calendar section in buildRemoteViews.
     */
    public void setBold(boolean value) {
        bold = value;
    }


    public void setTopExtra(WidgetExtra e) {
        topExtra = e;
    }

    public void setBottomExtra(WidgetExtra e) {
        bottomExtra = e;
    }

    public void setSettings(ForecastItemData settings) {
        this.settings = settings;
    }

    public void setCalendarEnabled(boolean value) {
        calendarEnabled = value;
    }

    public boolean isCalendarEnabled() {
        return calendarEnabled;
    }
}
