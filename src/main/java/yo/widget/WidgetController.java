/*
 * Abstract base for home-screen widget controllers. It builds a WidgetModel from the WidgetConfig,
 * holds the context and style, and provides helpers for RemoteViews styling, click intents and
 * activity launches. start() attaches weather, remote-config and screen on/off listeners, and
 * dispose() detaches them and nulls the model, so calls go construct, start, then dispose. Redraws
 * go through requestUpdate or doUpdateRemoteViews into the subclass's updateRemoteViews.
 * refreshWeather starts forced current and optional forecast loads, keeps the refreshing flag
 * while they run and redraws once both finish, aligned to whole seconds since the refresh began.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import kotlin.Unit;

import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.CompatUtils;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.signal.Signal;
import rs.lib.signal.SignalEvent;
import rs.lib.util.Utils;

import yo.activity.AlarmIntents;
import yo.app.R;
import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;
import yo.widget.small.NanoWidgetProvider;
import yo.widget.style.WidgetStyleHelper;

public abstract class WidgetController {
	/**
	 * Shared by every controller and incremented before each use, so each PendingIntent made here
	 * gets a distinct request code and FLAG_UPDATE_CURRENT does not overwrite the extras of an
	 * earlier one.
	 */
	public static int requestCounter = 1000;
	/**
	 * Dispatched on every request to update the remote views.
	 */
	public Signal<Event> eventDispatcher = new Signal<>();
	/**
	 * When false, doUpdateRemoteViews still dispatches its event but skips updateRemoteViews.
	 */
	public boolean enabled = true;
	protected Context context;
	protected WidgetModel locationHolder;
	/**
	 * Taken from the config's providerId and sent as the "extra_target_id" extra in broadcast
	 * click intents.
	 */
	protected final int locationRequestCode;
	protected final WidgetConfig locationArgs;
	protected boolean disposed = false;
	/**
	 * Set only by start(); isStarted reports it.
	 */
	private boolean started = false;

	protected abstract void onStart();

	protected abstract void onDispose();

	protected abstract void updateRemoteViews();

	public abstract RemoteViews createRemoteViews();

	private long lastRefreshTime;
	private final String tag;
	protected boolean active = true;

	private WidgetState style;
	private WidgetOptions options;

	/**
	 * A null locationId is rejected before any model is built, so every constructed controller has
	 * a location to resolve.
	 */
	public WidgetController(Context context, WidgetConfig args, String tag) {
		this.context = context;
		this.tag = tag;
		if (args.locationId == null) {
			throw new IllegalStateException("locationId is null");
		}
		locationHolder = new WidgetModel(args);
		locationRequestCode = args.providerId;
		locationArgs = args;
		logDebug(this.tag, "init: " + locationArgs.id);
		setStyle(YoHost.getInstance().getModel().getWidgetManager());

	}

	/**
	 * Listener fields are held so that dispose can remove exactly the instances that start added.
	 */
	private EventListener<Event> myLocationChangeListener = event -> handleLocationChange(event);

	/**
	 * Acts only when the location was switched, and then reloads cached current weather for the
	 * held location unless debug or cache flags turn that off.
	 */
	private void handleLocationChange(Event event) {
		LocationDelta delta = (LocationDelta)((SignalEvent)event).data;
		if (!delta.switched) return;
		if (DebugLog.weatherUpdatesDisabled) return;
		if (!ActivityLauncher.weatherCacheEnabled) return;
		Location location = locationHolder.getLocation();
		YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "current");


	}

	private EventListener<Event> autoUpdateListener = (Event event) -> handleAutoUpdate(event);

    /**
     * Runs on each remote-config fetch and passes the config's "aggressive background download
     * forbidden" flag to setAutoUpdate, as start() does.
     */
    private void handleAutoUpdate(Event event) {
        boolean disabled = YoHost.getInstance().getRemoteConfigController().isAggressiveBackgroundDownloadForbidden();
        Location location = locationHolder.getLocation();

        location.weather.current.setAutoUpdate(disabled);
    }

    /**
     * On screen-on it clears any download delay, starts a non-forced load if the last response's
     * provider allows background weather, and then calls the onDataChanged hook.
     */
    private EventListener<Event> downloadDelayListener = event -> {
        RemoteConfigController config = YoHost.getInstance().getRemoteConfigController();
        Location l = locationHolder.getLocation();
        CurrentWeather w = l.weather.current;
        w.setDownloadDelay(0L);
        if (config.isBackgroundWeatherAllowed(w.getLastResponseProviderId())) {
            w.loadWeather(false);
        }
        onDataChanged();

    };

	private EventListener<Event> providerChangeListener = event -> handleProviderChange(event);

	/**
	 * On screen-off, if the last provider allows background weather, it sets the download delay
	 * from the "limit_background_weather_delay_ms" config value, then calls the onAnimationChanged
	 * hook.
	 */
	private void handleProviderChange(Event event) {
        RemoteConfigController config = YoHost.getInstance().getRemoteConfigController();
        Location l = locationHolder.getLocation();
        CurrentWeather w = l.weather.current;

        if (config.isBackgroundWeatherAllowed(w.getLastResponseProviderId())) {
            long delay = config.getConfigLong("limit_background_weather_delay_ms");
            w.setDownloadDelay(delay);
        }

		onAnimationChanged();
	}

	/**
	 * Finish listeners are detached before the task fields are cleared so a late finish signal
	 * cannot reach onLoadFinish. onDispose runs before the model is disposed, so subclasses can
	 * still use locationHolder there; afterwards isLocationMissing returns true.
	 */
	public void dispose() {
		logDebug(tag, "dispose: id=%d", getWidgetId());
		disposed = true;
		WeatherLoadTask currentTask = this.currentWeatherTask;
		if (currentTask != null) {
			currentTask.onFinishSignal.remove(currentLoadFinishListener);
			this.currentWeatherTask = null;
		}
		WeatherLoadTask forecastTask = this.forecastWeatherTask;
		if (forecastTask != null) {
			forecastTask.onFinishSignal.remove(forecastLoadFinishListener);
			this.forecastWeatherTask = null;
		}
		Location location = locationHolder.getLocation();
		// The contains check covers a controller that was never started and so never added this
		// listener.
		if (location.onChange.contains(myLocationChangeListener)) {
			location.onChange.remove(myLocationChangeListener);
		}
		YoHost.getInstance().getRemoteConfigController().fetchedCallbacks.remove(autoUpdateListener);
		YoHost.getInstance().screenOnSignal.remove(downloadDelayListener);
		YoHost.getInstance().screenOffSignal.remove(providerChangeListener);
		onDispose();
		locationHolder.dispose();
		locationHolder = null;
	}

	public void start() {
		if (DebugLog.verboseMode) DebugLog.logDebug("WidgetController.start(), id=" + getWidgetId());
		started = true;
		Location location = locationHolder.getLocation();
		location.onChange.add(myLocationChangeListener);
		LocationWeather weather = location.weather;
		RemoteConfigController config = YoHost.getInstance().getRemoteConfigController();
		if (!DebugLog.weatherUpdatesDisabled) {
			if (ActivityLauncher.weatherCacheEnabled) {
				YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(locationHolder.getWidgetConfig().locationId, "current");
			}
			CurrentWeather current = weather.current;
			WeatherUpdater updater = current.getAutoUpdater();
			// The current-weather updater is marked as background and given the long retry
			// intervals, and auto-update follows the remote-config flag.
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			current.setAutoUpdate(config.isAggressiveBackgroundDownloadForbidden());
		}

		config.fetchedCallbacks.add(autoUpdateListener);
		YoHost yoHost = YoHost.getInstance();
		yoHost.screenOnSignal.add(downloadDelayListener);
        YoHost.getInstance().screenOffSignal.add(providerChangeListener);
        onStart();
	}

	public void onAppWidgetOptionsChanged(Bundle options) {
		WidgetOptions o = new WidgetOptions(options);
		Configuration configuration = context.getResources().getConfiguration();
		boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
		DebugLog.logDebugFormatted(tag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, o);
	}

	/**
	 * Selects the configured location id on the held location again before redrawing.
	 */
	public void refreshOnResume() {
		Location location = locationHolder.getLocation();
		location.select(locationHolder.getWidgetConfig().locationId);
		requestUpdate();
	}

	protected void openLocationActivity() {
		openActivity(null, null);
	}

	protected void openActivity(String fragment, String item) {
		Location location = locationHolder.getLocation();
		String locationId = location.getId();
		startActivityWithExtras(context, locationId, fragment, item);
	}

	/**
	 * Static so it can be used without a controller. The fragment and item values travel as the
	 * "date" and "time" extras, and NEW_TASK is needed to start an activity from a non-activity
	 * context.
	 */
	public static void startActivityWithExtras(Context context, String locationId, String fragment, String item) {
		Intent intent = AlarmIntents.createMainIntent(context);
		intent.setAction("open");
		intent.putExtra("locationId", locationId);
		intent.putExtra("date", fragment);
		intent.putExtra("time", item);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Returns the picker's index, and -1 passes through unchanged.
	 */
	protected int pickDayTimeIcon(MomentWeather weather, boolean isNight) {
		int iconIndex = locationHolder.getIconPicker().pickForDayTime(weather, isNight);
		if(iconIndex == -1) {
			return -1;
		}
		return iconIndex;
	}

	protected void updateWeatherIcon(RemoteViews views, int iconId) {
		WidgetState style = this.style;
		MomentWeather momentWeather = locationHolder.getMomentModel().weather;

		// INVISIBLE keeps the icon's layout space when weather is missing or expired.
		boolean visible = momentWeather.have && !momentWeather.isExpired();
		views.setViewVisibility(iconId, visible ? View.VISIBLE : View.INVISIBLE);
		if (!visible) return;

		boolean isNight = locationHolder.getMomentModel().isNight();
		String iconSetId = style.getIconSet();
		logDebug(tag, "updateWeatherIcon: iconSetId=%s", iconSetId);
		int defaultIconRes = WidgetIconStyler.getDefaultIconRes(iconSetId);
		int pickedResIndex = pickDayTimeIcon(momentWeather, isNight);
		// The drawn resource is the icon set's default resource id plus the picked index, so icons
		// are addressed by offset from the default.
		WidgetIconStyler.applyIconStyle(views, iconId, iconSetId, defaultIconRes+pickedResIndex);

	}

	protected void updatePressure(RemoteViews remoteViews, int viewId) {
		MomentWeather momentWeather = locationHolder.getMomentModel().weather;
		Pressure pressure = momentWeather.pressure;
		String pressureTitle = Strings.get("Pressure") + " ";
		String text = pressureTitle;

		// Shows "?" after the title when the pressure has an error or there is no weather at all.
		if (pressure.error != null || !momentWeather.have) {
			text += "?";
		} else {
			text += WeatherUtil.formatPressureValue(momentWeather);
			if(!Float.isNaN(pressure.trend)) {
			}
		}
		setTextAndColor(remoteViews, viewId, text);
	}

	/**
	 * Picks the rounded or square drawable, then tints it. The location's resolved id is compared
	 * with the shared moment state's location and the resolved home id: it is highlighted when it
	 * matches the shared location and is not home.
	 */
	protected void updateBackground(RemoteViews remoteViews, int viewId) {
		WidgetState style = this.style;
		int viewBackgroundRes = style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
		remoteViews.setImageViewResource(viewId, viewBackgroundRes);
		Location location = locationHolder.getLocation();
		String locationId = location.getResolvedId();
		String sharedId = YoHost.getInstance().getLocationMomentState().getLocationId();
		String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
		boolean makeItHot = Utils.areEqual(locationId, sharedId) && !Utils.areEqual(locationId, homeId);
		float alpha = style.getBackgroundAlpha();
		int backgroundColor = style.backgroundColor;
		if (makeItHot) {
			// Highlight uses alpha 0.8, giving an image alpha of (int)(0.8 * 255) = 204, and a
			// fixed blue color.
			alpha = 0.8f;
			backgroundColor = 0xff117eb1;
		}
		WidgetStyleHelper.setImageAlpha(remoteViews, viewId, (int) (alpha * 255));
		// The color filter is forced opaque by OR-ing in 0xff000000, so translucency comes only
		// from the image alpha set above.
		WidgetStyleHelper.setColorFilter(remoteViews, viewId, 0xff000000 | backgroundColor);
	}

	protected void setTextAndColor(RemoteViews remoteViews, int id, String text) {
		remoteViews.setTextViewText(id, text);
		setTextColor(remoteViews, id);
	}

	protected void setTextColor(RemoteViews remoteViews, int id) {
		WidgetState style = this.style;
		// The alpha byte is forced to 0xff, so a style color without alpha is still drawn opaque.
		int color = 0xff000000 | style.textColor;
		remoteViews.setTextColor(id, color);
	}

	protected PendingIntent createClickIntent() {
		int requestCode = locationHolder.getWidgetConfig().id;
		Location location = locationHolder.getLocation();
		String locationId = location.getId();
		// The widget id becomes EXTRA_APPWIDGET_ID and locationRequestCode becomes
		// "extra_target_id", while the PendingIntent's own request code comes from requestCounter.
		PendingIntent pending = createBroadcastIntent(context, requestCode, locationId, locationRequestCode);
		return pending;
	}

	public static PendingIntent createBroadcastIntent(Context context, int widgetId, String locationId, int requestCode) {
		Intent intent = new Intent(context, NanoWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra("locationId", locationId);
		// The cast picks the String overload of putExtra, since a bare null would match several
		// overloads.
		intent.putExtra("date", (String)null);

		intent.putExtra("extra_target_id", requestCode);
		requestCounter += 1;
		PendingIntent pending = PendingIntent.getBroadcast(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pending;
	}

	protected Intent createWidgetIntent(Class<? extends WidgetConfigurationActivity> activityClass) {
		int widgetId = locationHolder.getWidgetConfig().id;
		return createWidgetIntentFor(activityClass, context, widgetId);
	}

	public static Intent createWidgetIntentFor(Class<? extends WidgetConfigurationActivity> activityClass, Context context, int widgetId) {
		Intent intent = new Intent(context, activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// "extra_new_widget" set to false marks the configuration activity as editing an existing
		// widget.
		intent.putExtra("extra_new_widget", false);
		return intent;
	}

	public WidgetModel getLocationHolder() {
		return locationHolder;
	}

	public Context getContext() {
		return context;
	}

	public int getWidgetId() {
		return locationHolder.getWidgetConfig().id;
	}

	public boolean isStarted() {
		return started;
	}

	public static class WidgetException extends RuntimeException {
		public WidgetException(Exception exception) {
			super(exception);
		}
	}

	/**
	 * Ignored while a refresh is running, while refreshWeather and onLoadFinish call
	 * doUpdateRemoteViews directly so that the refresh state still gets drawn.
	 */
	public void requestUpdate() {
		if (refreshing) return;
		doUpdateRemoteViews();
	}

	/**
	 * @return widget options
	 */
	protected Bundle getAppWidgetOptions() {
		AppWidgetManager appWidgetManager = CompatUtils.getAppWidgetManager(getContext());
		try {
			// Any failure is rethrown as the unchecked WidgetException.
			return appWidgetManager.getAppWidgetOptions(locationHolder.getWidgetConfig().id);
		} catch (Exception e) {
			throw new WidgetException(e);
		}

	}


	public void doUpdateRemoteViews() {
		// The event is dispatched before the enabled check, so listeners hear of every request.
		// Exceptions from updateRemoteViews are logged and swallowed unless
		// DebugFlags.rethrowErrors is set.
		Event event = new Event("doUpdateRemoteViews");
		eventDispatcher.dispatch(event);
		if (!enabled) return;
		try {
			updateRemoteViews();
		} catch (Exception e) {
			DebugLog.logException(e);
			if (DebugFlags.rethrowErrors) {
				throw new RuntimeException(e);
			}
		}
	}

	public boolean isLocationMissing() {
		return locationHolder == null;
	}

	protected void openSettingsActivity() {
		Intent intent = AlarmIntents.createMainIntent(context);
		int widgetId = locationHolder.getWidgetConfig().id;
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.putExtra("locationId", locationHolder.getLocation().getId());
		// The PendingIntent is sent at once with a fresh request code, and a canceled one is only
		// printed.
		PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
		}
	}

	public int nextRequestCode() {
		requestCounter += 1;
		return requestCounter;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public WidgetState getStyle() {
		return style;
	}

	public void setStyle(WidgetState style) {
		this.style = style;
	}

	public WidgetOptions getOptions() {
		return options;
	}

	public void setOptions(WidgetOptions options) {
		this.options = options;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void onIntent(Intent intent) {

	}

	protected void updateViews(RemoteViews rv) {
		applyColors(rv, getStyle(), refreshing);
	}

	public static void applyColors(RemoteViews views, WidgetState style, boolean refreshing) {
		Integer textColor = style.textColor;
		WidgetStyleHelper.setColorFilter(views, R.id.iv_configuration, textColor);
		WidgetStyleHelper.setColorFilter(views, R.id.iv_refresh, textColor);
		// While refreshing, the refresh icon is drawn at 51 of 255, about 20% opacity.
		float alpha = refreshing?51:255;
		WidgetStyleHelper.setImageAlpha(views, R.id.iv_refresh, (int)alpha);
	}

	protected void bindRefreshButton(RemoteViews rv) {
		rv.setOnClickPendingIntent(R.id.btn_refresh, createRefreshIntent());
	}

	protected PendingIntent createRefreshIntent() {
		// Returns null during a refresh, so bindRefreshButton binds no working intent until the
		// refresh ends.
		if (refreshing) return null;
		Intent i = buildRefreshIntent();
		requestCounter += 1;
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCounter, i, PendingIntent.FLAG_UPDATE_CURRENT);
		return pi;

	}

	private Intent buildRefreshIntent() {
		Intent i = new Intent();
		i.setAction("yo.widget.ACTION_REFRESH");
		// Setting the package limits the refresh broadcast to this app's receivers.
		i.setPackage(context.getPackageName());
		i.putExtra("extra_widget_id", locationHolder.getWidgetConfig().id);
		return i;
	}

	protected void onDataChanged() {

    }

	protected void onAnimationChanged() {

	}

    public void onResume() {

    }

    /**
     * Ignored while already refreshing. Both loads are forced, and a task is tracked only if it
     * has not already finished.
     */
    public void refreshWeather() {
        DebugLog.logDebugFormatted(tag, "onRefreshWeather: myIsRefreshing=%b", refreshing);
		if (refreshing) return;
		lastRefreshTime = System.currentTimeMillis();
		WeatherLoadTask loadTask = locationHolder.getMomentModel().location.weather.current.loadWeather(true);
		// Defaults to true so a null task is logged as finished, and it does not set waiting.
		boolean finished = true;
		// true while at least one started load task is still running
		boolean waiting = false;
		if (loadTask == null) {
			if (DebugFlags.strictAsserts) {
				throw new RuntimeException("currentWeatherReloadTask null");
			}
			DebugLog.analyticsAssert2("onWidgetRefresh", "currentWeatherReloadTask null");
		} else {
			finished = loadTask.isFinished();
			if (!finished) {
				currentWeatherTask = loadTask;
				loadTask.onFinishSignal.add(currentLoadFinishListener);
				waiting = true;
			}
		}
		DebugLog.logDebugFormatted(tag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", loadTask, finished);
		// The forecast is loaded only when a subclass has set refreshForecast.
		if (refreshForecast) {
			loadTask = locationHolder.getMomentModel().location.weather.forecast.loadWeather(true);
			boolean forecastTaskFinished = true;
			if (loadTask == null) {
				if (DebugFlags.strictAsserts) {
					throw new RuntimeException("forecastTask null");
				}
				DebugLog.analyticsAssert2("onWidgetRefresh", "forecastTask null");
			} else {
				forecastTaskFinished = loadTask.isFinished();
				if (!forecastTaskFinished) {
					forecastWeatherTask = loadTask;
					loadTask.onFinishSignal.add(forecastLoadFinishListener);
					waiting = true;
				}
			}
			DebugLog.logDebugFormatted(tag, "onRefreshWeather: forecastTask=%s, finished=%b", loadTask, forecastTaskFinished);
		}
		// refreshing becomes true only if a finish listener was attached. For example, when the
		// current load finishes at once and no forecast is requested, views are drawn once with
		// refreshing false.
		refreshing = waiting;
		DebugLog.logDebugFormatted(tag, "onRefreshWeather: show refreshing=%b", refreshing);
        doUpdateRemoteViews();
	}

	protected void logDebug(String tag, String s, Object... args) {
		if (DebugLog.verboseMode) {
			DebugLog.logDebugFormatted(tag, s, args);
		}
	}
	/**
	 * Set while refreshWeather's load tasks run; it blocks requestUpdate and the refresh button
	 * and dims the refresh icon.
	 */
	protected boolean refreshing;
	protected boolean refreshForecast;
	private EventListener<Event> currentLoadFinishListener = event -> handleCurrentLoadFinish(event);

	/**
	 * The listener detaches itself and clears its task field before onLoadFinish, which waits
	 * until both task fields are null.
	 */
	private void handleCurrentLoadFinish(Event event) {
		logDebug(tag, "onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
		currentWeatherTask.onFinishSignal.remove(currentLoadFinishListener);
		currentWeatherTask = null;
		onLoadFinish(false);
	}

	private EventListener<Event> forecastLoadFinishListener = event -> handleForecastLoadFinish(event);

	private void handleForecastLoadFinish(Event event) {
		logDebug(tag, "onEvent: %s, finished=%b", event, forecastWeatherTask.isFinished());
		forecastWeatherTask.onFinishSignal.remove(forecastLoadFinishListener);
		forecastWeatherTask = null;
		onLoadFinish(false);
	}
	private WeatherLoadTask currentWeatherTask;
	private WeatherLoadTask forecastWeatherTask;
	/**
	 * Period used by onLoadFinish to align the final redraw with whole seconds since the refresh
	 * started.
	 */
	private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);

	/**
	 * When f is false and elapsed time is not within 20 ms past a whole second, the final redraw
	 * is posted for the rest of that second. For example, 2350 ms elapsed gives x = 350, so it
	 * waits 650 ms, while 3010 ms gives x = 10 and redraws now.
	 */
	private void onLoadFinish(boolean f) {
		DebugLog.logDebugFormatted(tag, "onLoadFinish: f=%b", f);
		if (currentWeatherTask != null) {
			logDebug(tag, "onLoadFinish: tasks NOT ready");
			return;
		}
		if (forecastWeatherTask != null) {
			logDebug(tag, "onLoadFinish: tasks NOT ready");
			return;
		}
		long delay = System.currentTimeMillis() - lastRefreshTime;
		long x = delay % ONE_SECOND_MILLIS;
		if (f || x <= 20) {
			DebugLog.logDebugTagged(tag, "onLoadFinish: all tasks finished");
			refreshing = false;
			doUpdateRemoteViews();
		} else {
			delay = ONE_SECOND_MILLIS - x;
			logDebug(tag, "onLoadFinish: delaying because of animation %d", delay);
			SystemContext.getInstance().taskRunner.postDelayed(()->onDelayedLoadFinish(), delay);

		}
	}

	/**
	 * Re-runs the check with f = true, so the redraw happens without another alignment delay as
	 * long as no task field has been set again.
	 */
	private Unit onDelayedLoadFinish() {
		onLoadFinish(true);
		return null;
	}

}
