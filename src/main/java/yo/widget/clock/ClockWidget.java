/*
 * Builds the RemoteViews of both clock widgets on each update. clockView fills the time, and
 * dateView fills the date row, sized to the widget. For the small widget, smallView gets fresh
 * icon settings and the size, then picks the layout. The big flag is fixed at construction from
 * provider id 5 and decides whether smallView exists, so every use of smallView is guarded by
 * !big. Moment model changes request updates through modelListener, which is added in onStart and
 * removed in onDispose.
 */
package yo.widget.clock;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util2.LayoutDirectionUtils;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.WidgetClockController;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetOptions;
import yo.widget.forecast.hourly.ForecastItemData;
import yo.widget.forecast.hourly.WidgetViewBuilder;

/**
 * The clock widgets (provider 5, big, and 6, small): time, date and next alarm, with the current
 * weather of the widget's location. The small one takes its layout from ClockWidgetController (bold
 * with "Bold font" on, the 58 one when the widget is tall enough).
 */
public class ClockWidget extends WidgetController {
    private final WidgetClockController clockView;
    private final yo.widget.ClockWidgetController dateView;
    private final ClockWidgetController smallView;
    private final boolean big;
    private EventListener<Event> modelListener = event -> requestUpdate();

    public ClockWidget(Context context, WidgetConfig config) {
        super(context, config, "ClockWidget");
        // Any provider id other than 5 is treated as the small clock.
        big = config.providerId == 5;
        clockView = new WidgetClockController(this);
        clockView.setBigView(big);
        dateView = new yo.widget.ClockWidgetController(this);
        // Two classes named ClockWidgetController are used: the yo.widget one for the date row,
        // and this package's one for the small layout, which is created only for the small widget.
        smallView = big ? null : new ClockWidgetController(locationHolder.getMomentModel());
    }

    @Override
    protected void onStart() {
        locationHolder.getMomentModel().onChange.add(modelListener);
        clockView.refresh();
        dateView.refresh();
        requestUpdate();
    }

    @Override
    protected void onDispose() {
        locationHolder.getMomentModel().onChange.remove(modelListener);
        clockView.activate();
        dateView.activate();
    }

    @Override
    public RemoteViews createRemoteViews() {
        WidgetConfig config = locationHolder.getWidgetConfig();
        if (!big) smallView.setSettings(ForecastItemData.fromWeather(getStyle(), config));
        WidgetOptions options = getOptions();
        // Asks the launcher for the size only when this controller has a widget id that is not
        // negative.
        if (options == null && getWidgetId() >= 0) {
            options = new WidgetOptions(getAppWidgetOptions());
        }
        // When no size is known at all, the size setters are skipped.
        if (options != null) {
            // Sizes arrive in dp and pass through dpToPx before they reach the views; only the
            // portrait width and height are used.
            dateView.setMaxHeight(LayoutDirectionUtils.dpToPx(context, options.portraitHeight));
            dateView.setAvailableWidth(LayoutDirectionUtils.dpToPx(context, options.portraitWidth));
            if (!big) smallView.setSize(LayoutDirectionUtils.dpToPx(context, options.portraitWidth), LayoutDirectionUtils.dpToPx(context, options.portraitHeight), false);
        }
        // the small one's builder is null while the place has no info
        WidgetViewBuilder small = big ? null : smallView.buildRemoteViews();
        // The layout comes from the small builder when it has one; otherwise it is the big or
        // small default layout, chosen by widget kind.
        RemoteViews rv = new RemoteViews(context.getPackageName(), small != null ? small.layoutId : big ? R.layout.clock_widget_layout : R.layout.clock_small_widget_layout);
        updateBackground(rv, R.id.background);
        LocationInfo info = locationHolder.getLocation().getInfo();
        rv.setViewVisibility(R.id.location_name, config.showLocation ? View.VISIBLE : View.GONE);
        setTextAndColor(rv, R.id.location_name, info != null ? info.formatTitle() : "");
        setTextAndColor(rv, R.id.temperature, WeatherUtil.formatTemperature(locationHolder.getMomentModel().weather, false));
        updateWeatherIcon(rv, R.id.weather_icon);
        // The colours are set before clockView.updateRemoteViews, so this build uses the current
        // style's text colour.
        clockView.setClockColor(getStyle().textColor);
        clockView.setAmPmColor(getStyle().textColor);
        clockView.updateRemoteViews(rv);
        dateView.updateRemoteViews(rv);
        // The settings button opens the configuration screen that matches this widget's provider.
        Intent settings = createWidgetIntent(big ? ClockWidgetConfigurationActivity.class : ClockSmallWidgetConfigurationActivity.class);
        rv.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, nextRequestCode(), settings, PendingIntent.FLAG_UPDATE_CURRENT));
        // Set to GONE when the widget config turns controls off.
        rv.setViewVisibility(R.id.btn_configuration, config.isShowControls() ? View.VISIBLE : View.GONE);
        updateViews(rv);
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
