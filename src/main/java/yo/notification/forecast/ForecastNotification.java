/*
 * Builds the weather notification for one location: a compact view with current conditions and,
 * when custom views are enabled, an expanded view that puts the same weather section inside a
 * forecast strip. The constructor creates a ForecastWidget with a style derived from the
 * notification theme and screen width. It gives the widget two intent sources, so tapping a
 * forecast cell either opens the app or broadcasts the selection. applyToBuilder is the entry
 * point: it sets the title, text, small icon and compact view, then optionally the expanded view.
 * The showConfigure flag is shared state, raised only while the expanded section is filled, so the
 * configure button shows there alone.
 */
package yo.notification.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import rs.lib.SystemContext;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.calendar.Strings;
import rs.lib.time.DateUtil;
import rs.lib.units.UnitConverter;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;
import rs.lib.util.CharUtils;
import rs.lib.util.DisplayUtils;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.NotificationPrefs;
import yo.host.model.options.theme.ColorScheme;
import yo.host.ui.StoreHelper;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Wind;
import yo.widget.forecast.ForecastDayIntentFactory;
import yo.widget.forecast.ForecastPendingIntentSource;
import yo.widget.style.WidgetStyleHelper;

public class ForecastNotification {
  /**
   * Supplies the location, moment weather and forecast model; it is read again on every fill, so
   * each rebuild reflects current data.
   */
  protected OngoingWeatherModel host;
  /**
   * False until setUseCustomViews(true) is called, so by default applyToBuilder sets only the
   * compact view.
   */
  private boolean useCustomViews;
  private ForecastWidget widget;
  /**
   * Read by fillWeatherViews to show or hide the configure button; addWeatherSection sets it true
   * and then back to false.
   */
  private boolean showConfigure;
  /**
   * Captured once from the notification theme at construction, so a later theme change needs a new
   * instance.
   */
  private final ColorScheme colors;

  public ForecastNotification(OngoingWeatherModel host) {
    this.host = host;

    this.colors = ColorScheme.forTheme(NotificationPrefs.getTheme());

    SystemContext systemContext = SystemContext.getInstance();
    Context context = systemContext.getContext();
    // For the current cell, a locked app opens the unlock store page (request code 31) and an
    // unlocked app opens the app at that moment. Every other cell sends an in-app broadcast
    // carrying the location, item index and formatted time.
    ForecastDayIntentFactory dayIntentFactory = new ForecastDayIntentFactory() {
      @Override
      public PendingIntent createDayPendingIntent(int itemIndex, boolean isNow, LocationInfo info, long selectedMoment) {
        Context context = SystemContext.getInstance().getContext();
        if (isNow) {
          if (isLiveMode()) {
            return createUnlockPendingIntent(context);
          } else {
            return ForecastNotification.this.createTimeIntent(selectedMoment, ForecastNotification.this.getItemRequestCode(itemIndex));
          }
        }
        Intent intent = new Intent("yo.notification.ACTION_FORECAST_ITEM_SELECTED");
        // Restricting the broadcast to the app's own package keeps other apps' receivers from
        // getting the item selection.
        intent.setPackage(context.getPackageName());
        intent.putExtra("locationId", ForecastNotification.this.host.getLocation().getId());
        intent.putExtra("extra_item_id", itemIndex);
        intent.putExtra("time", DateUtil.formatDate(selectedMoment));
        // The request code is itemIndex + 1, so each cell keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras with the latest time.
        return PendingIntent.getBroadcast(context, getItemRequestCode(itemIndex), intent, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      public PendingIntent createUnlockPendingIntent(Context context) {
        return PendingIntent.getActivity(context, 31, StoreHelper.createUnlockIntent(context, 2), PendingIntent.FLAG_UPDATE_CURRENT);
      }
    };
    // Cell taps routed through this source open the alarm activity with the selected date (see
    // createForecastIntent).
    ForecastPendingIntentSource pendingIntentSource = (itemIndex, isNow, info, selectedMoment) -> createForecastIntent(itemIndex, isNow, info, selectedMoment);
    ForecastStyle style = createStyle();
    this.widget = new ForecastWidget(context, host.getLocation(), host.getForecastModel(), style, dayIntentFactory, pendingIntentSource);
    this.widget.setLiveMode(this.isLiveMode());
    this.widget.setWidth(LayoutDirectionUtils.adjustWidth(context, DisplayUtils.getScreenWidth(context)));
    // The widget starts hidden; only the RemoteViews built from it in applyToBuilder reach the
    // notification.
    widget.setVisibility(View.GONE);
  }

  /**
   * Builds the alarm activity intent with the location and formatted date, and adds the same date
   * again as the "time" extra. The request code is itemIndex + 20, so item 3 uses 23.
   */
  private PendingIntent createForecastIntent(int itemIndex, boolean isNow, LocationInfo info, long selectedMoment) {
    Context context = SystemContext.getInstance().getContext();
    String date = DateUtil.formatDate(selectedMoment);
    Intent intent = AlarmIntents.createAlarmIntent(context, host.getLocation().getId(), null, date);
    addLocationExtras(intent, info, selectedMoment);
    return PendingIntent.getActivity(context, getRequestCode(itemIndex), intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Live mode is exactly the locked state of the unlock manager.
   */
  private boolean isLiveMode() {
    return YoHost.getInstance().getModel().getUnlockManager().isLocked();
  }

  protected void addLocationExtras(Intent intent, LocationInfo info, long selectedMoment) {
    intent.putExtra("locationId", this.host.getLocation().getId());
    // A moment of 0 means none was chosen, so the "time" extra is left out instead of formatting
    // the epoch.
    if (selectedMoment != 0L) {
      intent.putExtra("time", DateUtil.formatDate(selectedMoment));
    }
  }


  private ForecastStyle createStyle() {
    ForecastStyle style = new ForecastStyle();

    style.timeCellLayoutId = R.layout.forecast_notification_time_cell;
    style.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
    style.dayCellLayoutId = R.layout.forecast_day_cell_layout;
    style.roundedCorners = false;
    style.clickable = true;
    style.layoutId = R.layout.forecast_notification_layout;
    style.notificationMode = true;

    // Translucent white in ARGB, with alpha 0x21.
    style.separatorColor = 0x21ffffff;
    // The OR forces the alpha byte to 0xff, so the default color is drawn fully opaque.
    style.primaryColor = ForecastWidget.DEFAULT_COLOR | 0xff000000;

    Context context = SystemContext.getInstance().getContext();
    style.cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
    style.liveCellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_live_cell_width);

    float padding = 0;

    // On large screens the forecast only takes part of the screen width
    int width = DisplayUtils.getScreenWidth(context);
    // On a large screen 1000 px wide the container gets round(1000 * 0.55) = 550 px; otherwise it
    // gets the full width.
    int liveContWidth = context.getResources().getBoolean(R.bool.large_screen) ? (int) Math.round(width * 0.55F) : width;
    liveContWidth = LayoutDirectionUtils.adjustWidth(context, liveContWidth);
    int availableWidth = liveContWidth - style.liveCellWidth - (int) padding;
    // Fills the space left after the live cell, capped at 10, plus one cell. Example: container
    // 1080, live cell 200, cell 100 gives 880 / 100 = 8, then min(8, 10) + 1 = 9. A container
    // narrower than the live cell still yields 1, because integer division truncates toward zero.
    style.cellCount = Math.min(availableWidth / style.cellWidth, 10) + 1;

    style.iconSet = "color";

    String theme = NotificationPrefs.getTheme();
    ColorScheme colors = ColorScheme.forTheme(theme);
    style.backgroundColor = colors.backgroundColor;
    style.textColor = colors.secondaryTextColor;

    // Both themes get the same highlight color; "night" also switches to the brighter icon set.
    // Any other theme value falls to the default branch.
    switch (theme) {
      case "day":
      default:
        style.highlightColor = 0xff658aa4;
        break;
      case "night":
        style.highlightColor = 0xff658aa4;
        style.iconSet = "colorBright";
        break;
    }

    return style;
  }

  /**
   * Unlike createForecastIntent, this passes a formatted time and a null date to the alarm intent.
   */
  private PendingIntent createTimeIntent(long requestedMoment, int requestCode) {
    Context context = SystemContext.getInstance().getContext();
    Intent intent = AlarmIntents.createAlarmIntent(context, host.getLocation().getId(), DateUtil.formatTime(requestedMoment), null);
    return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
  }


  public void applyToBuilder(NotificationCompat.Builder builder) {
    applyTitleAndText(builder);
    // The expanded view is the widget's forecast strip with the weather section inserted into it.
    if (useCustomViews) {
      RemoteViews views = widget.createRemoteViews();
      addWeatherSection(views);
      builder.setCustomBigContentView(views);
    }
  }

  private void addWeatherSection(RemoteViews views) {
    Context context = SystemContext.getInstance().getContext();
    RemoteViews weatherViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
    // The flag is raised only around this fill, so the compact view from createStandardViews keeps
    // the configure button hidden.
    setShowConfigure(true);
    fillWeatherViews(weatherViews);
    // Clearing the container first keeps repeated rebuilds from stacking copies of the weather
    // section.
    views.removeAllViews(R.id.current_weather_section);
    views.addView(R.id.current_weather_section, weatherViews);
    setShowConfigure(false);
  }

  public void applyTitleAndText(NotificationCompat.Builder builder) {
    builder.setCustomContentView(createStandardViews());
    builder.setSmallIcon(getIconResId());

    MomentWeather mw = host.getMomentModel().weather;
    // "?" is shown whenever weather is missing or expired.
    String skyDescription = "?";
    if (mw.have && !mw.isExpired()) {
      skyDescription = SkyDescriptionLocale.get(mw.sky.description.getValue());
    }
    Location location = host.getLocation();
    String title = "";
    if (location.getId() != null) {
      title = location.getInfo().formatTitle();
    }

    if (mw.have && !mw.isExpired()) {
      String wind = formatWind(mw);
      String feelsLike = WeatherUtil.formatFeelsLike(mw);

      if (feelsLike != null) {
        // Feels-like is prepended first and wind after it, so wind comes first. With wind "5 m/s
        // (N)" and feels-like "3°", the text is "Wind 5 m/s (N) 3° " followed by the location
        // title.
        title = feelsLike + " " + title;
      }
      if (wind != null) {
        title = Strings.get("Wind") + " " + wind + " " + title;
      }
    }

    // Installs with a version code below 783 never get a content title or text from here; they
    // keep only the custom view and icon.
    if (GeneralOptions.getInstallVersionCode() >= 783) {
      builder.setContentTitle(skyDescription);
      builder.setContentText(title);
    }
  }

  protected void fillWeatherViews(RemoteViews views) {
    Context context = SystemContext.getInstance().getContext();
    MomentModel momentModel = host.getMomentModel();
    MomentWeather mw = momentModel.weather;
    int icon = YoHost.getInstance().getModel().getIconPicker().pickForDayTime(mw, momentModel.isNight());
    // An icon index of -1 falls back to the app icon drawable; other indexes map to a padded large
    // color drawable name.
    String iconName = icon != -1 ? "weather_icons_color_large_" + CharUtils.INSTANCE.padTwoDigits(icon) : "ic_yowindow";

    // Visibility is tested against WeatherIcon.UNSUPPORTED, separately from the -1 name fallback
    // above.
    boolean iconVisible = icon != WeatherIcon.UNSUPPORTED;
    views.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
    views.setViewVisibility(R.id.weather_icon, iconVisible ? View.VISIBLE : View.INVISIBLE);
    views.setViewVisibility(R.id.weather_icon_background, iconVisible ? View.VISIBLE : View.INVISIBLE);

    Location location = host.getLocation();
    String title = "?";
    if (location.getId() != null) {
      title = location.getInfo().formatTitle();
    }

    String wind = "";
    if (mw.have && !mw.isExpired()) {
      String formattedWind = formatWind(mw);
      if (formattedWind != null) {
        wind = Strings.get("Wind") + " " + formattedWind;
      }
    }

    // With wind, the top line is wind, two spaces, then the title; without wind, it is just the
    // title ("?" when the location has no id).
    String top = wind;
    if (!TextUtils.isEmpty(top)) {
      top += "  ";
    }
    top += title;

    String bottom = "";
    if (mw.have && !mw.isExpired()) {
      String feelsLike = WeatherUtil.formatFeelsLike(mw);
      if (feelsLike != null) bottom = feelsLike;
    }

    // "No connection" replaces the bottom line only when there is no weather at all and the
    // network is down.
    if (!mw.have && !SystemContext.getInstance().isNetworkConnected()) {
      bottom = Strings.get("No connection");
    }


    views.setTextViewText(R.id.top, top);
    // A null color keeps the layout's own text color.
    if (this.colors.primaryTextColor != null) {
      views.setTextColor(R.id.top, this.colors.primaryTextColor);
    }
    views.setTextViewText(R.id.bottom, bottom);
    if (this.colors.secondaryTextColor != null) {
      views.setTextColor(R.id.bottom, this.colors.secondaryTextColor);
    }

    String temperature = WeatherUtil.formatTemperature(mw, false, true);
    // A bare "?" is padded with spaces.
    views.setTextViewText(R.id.temperature, "?".equals(temperature) ? " ? " : temperature);
    if (this.colors.secondaryTextColor != null) {
      views.setTextColor(R.id.temperature, this.colors.secondaryTextColor);
    }

    if (this.colors.backgroundColor != null) {
      WidgetStyleHelper.setBackgroundColor(views, R.id.notification_layout, this.colors.backgroundColor);
    }

    views.setViewVisibility(R.id.configure, showConfigure ? View.VISIBLE : View.GONE);
    Intent intent = new Intent(context, NotificationSettingsActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Fixed request codes 30, 31 and 32 give the configure, unlock and content intents their own
    // PendingIntents.
    views.setOnClickPendingIntent(R.id.configure, PendingIntent.getActivity(context, 30, intent, PendingIntent.FLAG_UPDATE_CURRENT));

    views.setOnClickPendingIntent(R.id.content, PendingIntent.getActivity(context, 32, AlarmIntents.createMainIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
  }

  public RemoteViews createStandardViews() {
    Context context = SystemContext.getInstance().getContext();
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
    RemoteViews weatherViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
    // showConfigure is normally false here, so this compact copy hides the configure button.
    fillWeatherViews(weatherViews);
    views.removeAllViews(R.id.notification_container);
    views.addView(R.id.notification_container, weatherViews);

    return views;
  }

  public void setUseCustomViews(boolean value) {
    this.useCustomViews = value;
  }

  public void setSelectedItemId(int value) {
    this.widget.setSelectedItemId(value);
  }

  public void setCellCount(int value) {
    this.widget.setCellCount(value);
  }

  public void setShowConfigure(boolean value) {
    showConfigure = value;
  }

  public int getIconResId() {
    Context context = SystemContext.getInstance().getContext();
    String iconName = getTemperatureIconName();
    // Resolves the drawable by name at runtime; an unknown name yields resource id 0.
    return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
  }

  protected String getTemperatureIconName() {
    MomentWeather mw = host.getMomentModel().weather;
    float v = mw.temperature.getValue();
    // The stored temperature is in the unit of the "cwf" editor and is converted to the user's
    // display unit before the icon is picked.
    WeatherPrefsEditor editor = WeatherPrefs.getInstance().getEditor("cwf");
    String unit = WeatherPrefs.getInstance().getUnits().getUnit("temperature");
    String sourceT = editor.getUnit("temperature");
    float cf = UnitConverter.getInstance().convert(sourceT, unit, v);
    // Expired weather is forced to NaN, so it shows the transparent app icon instead of a stale
    // temperature.
    if (mw.isExpired()) {
      cf = Float.NaN;
    }
    String iconName;
    if (!Float.isNaN(cf)) {
      // Temperature icons exist only for the range -60..130
      int i;
      // Values are clamped and rounded with Math.round. For example, 135.4 becomes t130, 21.6
      // becomes t22, -3.5 becomes -3 and so t_3, and -72 becomes -60 and so t_60.
      if (cf >= 0) {
        if (cf > 130) {
          i = 130;
        } else {
          i = Math.round(cf);
        }
      } else {
        if (cf < -60) {
          i = -60;
        } else {
          i = Math.round(cf);
        }
      }

      if (i >= 0) {
        iconName = "t" + Integer.toString(i);
      } else {
        iconName = "t_" + Integer.toString(Math.abs(i));
      }
    } else {
      iconName = "ic_yowindow_transparent";
    }
    return iconName;
  }

  protected String formatWind(MomentWeather weather) {
    Wind wind = weather.wind;
    float speed = wind.speed.getValue();
    // A NaN speed means no wind data; callers treat null as "omit wind".
    if (Float.isNaN(speed)) return null;

    String speedStr = WeatherPrefs.getInstance().formatValue("wind_speed", Math.abs(speed), false);

    float v = wind.gustsSpeed.getValue();
    // Gusts are appended only when they differ from the speed by more than 0.01. A speed of 5 with
    // gusts of 9 gives "5-9" followed by the unit name.
    if (!Float.isNaN(v) && Math.abs(Math.abs(speed) - Math.abs(v)) > 0.01) {
      speedStr += "-" + WeatherPrefs.getInstance().formatValue("wind_speed", Math.abs(v), false);
    }
    speedStr += " " + UnitNames.getName(WeatherPrefs.getInstance().getUnits().getUnit("wind_speed"));

    // Variable direction replaces the bearing; otherwise a bearing is added in parentheses only
    // when it is not NaN.
    if (wind.direction.variable) {
      speedStr += " " + Strings.get("Variable");
    } else {
      float directionDeg = wind.direction.getValue();
      if (!Float.isNaN(directionDeg)) {
        speedStr += " (" + WeatherUtil.formatWindDirection(directionDeg, true, false) + ")";
      }
    }
    return speedStr;
  }

  // Request codes are offset so pending intents of different kinds do not collide
  protected int getRequestCode(int itemIndex) {
    // Item 2 gets code 22 for activity intents from createForecastIntent.
    return itemIndex + 20;
  }

  protected int getItemRequestCode(int itemIndex) {
    // Item 2 gets code 3, used both for the current-time activity intent and for the
    // item-selection broadcast.
    return itemIndex + 1;
  }

}
