package yo.notification.forecast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.signal.SignalEvent;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.options.NotificationPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
	private boolean active = false;
	private Notification notification;
	private OngoingNotificationService service;
	private OngoingWeatherModel model;

	private EventListener optionsListener = (EventListener<Event>) e -> refreshNotification(e);

	private EventListener momentListener;
	private EventListener preferencesListener;
	private final EventListener resetToLiveListener;
	private BroadcastReceiver forecastItemReceiver;
	private int selectedItemId = 0;
	private EventListener downloadListener;
	private EventListener delayListener;
	private Timer ticker;
	private NotificationChannel channel;

	public OngoingNotificationController(OngoingNotificationService service) {
        momentListener = new EventListener() {
            @Override
            public void onEvent(Object o) {
                onMomentChanged((Event) o);
            }

            public void onMomentChanged(Event e) {
                MomentModelDelta delta = (MomentModelDelta)((SignalEvent)e).data;
                // Only deltas touching all, weather, day or location cause a rebuild; other moment
                // changes are ignored to avoid reposting the notification.
                if (!delta.all && !delta.weather && !delta.day && delta.location == null) {
                    return;

                }

                Moment m = model.getMoment();
                // Copies the moment model's time zone before applying, so a location change shows
                // local times in the new zone.
                m.setTimeZone(model.getMomentModel().moment.getTimeZone());
                m.validate();
                try {
                    OngoingNotificationController.this.buildNotification();
                }
                catch (ControllerException ignore) {
                    Crashlytics.logException(ignore);
                };
            }
        };
		preferencesListener = new EventListener() {
			@Override
			public void onEvent(Object o) {
				updateWeatherAutoUpdate((Event) o);
			}

			public void updateWeatherAutoUpdate(Event e) {
				RemoteConfigController settings = YoHost.getInstance().getRemoteConfigController();
				LocationWeather weather = model.getLocation().weather;
				CurrentWeather current = weather.current;
				ForecastWeather forecast = weather.forecast;
				boolean autoUpdate = settings.isAggressiveBackgroundDownloadForbidden();
				current.setAutoUpdate(autoUpdate);
				// Forecast auto-update also requires the forecast preference, the same rule
				// start() uses.
				forecast.setAutoUpdate(autoUpdate && NotificationPrefs.isForecastEnabled());
			}
		};
		resetToLiveListener = new EventListener() {
			@Override
			public void onEvent(Object o) {
				resetToLive((Event) o);
			}

			public void resetToLive(Event e) {
				logMessage("onResetToLiveTick: ");
				// Id 0 is the initial, unselected value, so the rebuilt notification shows no
				// highlighted forecast item.
				selectedItemId = 0;
				Moment m = model.getMoment();
				m.goLive();
				m.validate();
				try {
					OngoingNotificationController.this.buildNotification();
				}
				catch (ControllerException ignore) {
					Crashlytics.logException(ignore);
				};
			}
		};

		forecastItemReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				logMessage("onReceive: intent=%s", intent);
				handleForecastItemIntent(intent);
			}
		};
		
		downloadListener = new EventListener() {
			@Override
			public void onEvent(Object o) {
				downloadWeather((Event) o);
			}

			public void downloadWeather(Event e) {
				RemoteConfigController settings = YoHost.getInstance().getRemoteConfigController();
				LocationWeather weather = model.getLocation().weather;
				CurrentWeather current = weather.current;
				// With the screen on, delays are cleared and providers flagged as limited reload
				// at once. The forecast is handled only when the forecast preference is enabled.
				current.setDownloadDelay(0);
				if (settings.isBackgroundWeatherAllowed(current.getLastResponseProviderId())) {
					current.loadWeather(false);
				}
				if (NotificationPrefs.isForecastEnabled()) {
					ForecastWeather forecast = weather.forecast;
					forecast.setDownloadDelay(0);
					if (settings.isBackgroundWeatherAllowed(forecast.getLastResponseProviderId())) {
						forecast.loadWeather(false);
					}
				}
			}
		};
		
		delayListener = new EventListener() {
			@Override
			public void onEvent(Object o) {
				applyDownloadDelay((Event) o);
			}

			public void applyDownloadDelay(Event e) {
				RemoteConfigController settings = YoHost.getInstance().getRemoteConfigController();
				// With the screen off, only weather from limited providers gets the remote-config
				// delay; other providers keep their current delay.
				long delay = settings.getConfigLong("limit_background_weather_delay_ms");
				LocationWeather weather = model.getLocation().weather;
				CurrentWeather current = weather.current;
				if (settings.isBackgroundWeatherAllowed(current.getLastResponseProviderId())) {
					current.setDownloadDelay(delay);
				}
				ForecastWeather forecast = weather.forecast;
				if (NotificationPrefs.isForecastEnabled()) {
					if (settings.isBackgroundWeatherAllowed(forecast.getLastResponseProviderId())) {
						forecast.setDownloadDelay(delay);
					}					
				}
			}
		};
		this.service = service;
	}

	public void start() {
		if (OngoingNotificationService.debug) DebugLog.logDebug("OngoingNotificationController.start()");
		if (SystemContext.packageName != null) return;
		// start() may run only once per stop(); model doubles as the started flag that stop()
		// checks.
		if (model != null) throw new RuntimeException("" + "OngoingNotificationController already started");
		model = new OngoingWeatherModel();
		Context context = SystemContext.getInstance().getContext();
		Location location = model.getLocation();
		LocationWeather weather = location.weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = model.getMomentModel();
		context.getApplicationContext().registerReceiver(forecastItemReceiver, new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED"));
		
		YoHost.getInstance().screenOnSignal.add(downloadListener);
		YoHost.getInstance().screenOffSignal.add(delayListener);
		
		momentModel.onChange.add(momentListener);
		
		location.select("#home");
		RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();
		// Cached weather is loaded up front only when background launching is restricted and the
		// remote flag is on.
		boolean scheduleDownloadWhenService = ActivityLauncher.backgroundRestricted && remoteConfig.getConfigBoolean("schedule_downloads_when_foreground_service_2");
		if (!rs.lib.DebugLog.weatherUpdatesDisabled) {
			if (scheduleDownloadWhenService) {
				LocationManager locationMan = YoHost.getInstance().getModel().getLocationManager();
				locationMan.updateWeatherFromCache(location.getId(), "current");
				locationMan.updateWeatherFromCache(location.getId(), "forecast");
			}
			// Auto-update stays on unless the remote flag disables it, in which case the user
			// setting decides.
			boolean autoUpdate = remoteConfig.isAggressiveBackgroundDownloadForbidden() || !remoteConfig.getConfigBoolean("schedule_downloads_when_foreground_service_2");
			WeatherUpdater updater = current.getAutoUpdater();
			updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
			updater.background = true;
			current.setAutoUpdate(autoUpdate);

			updater = forecast.getAutoUpdater();
			updater.background = true;
			updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			forecast.setAutoUpdate(autoUpdate && NotificationPrefs.isForecastEnabled());
		}
		
		try {
			this.notification = buildNotification();
			if(OngoingNotificationService.debug) DebugLog.logDebug("OngoingNotificationController, Before myService.startForeground()");
			// startForeground uses id 30, the same id buildNotification posts under, so later
			// rebuilds update this notification. If building fails, the service is not put in the
			// foreground.
			service.startForeground(30, this.notification);
		}
		catch (ControllerException ignore) {
			Crashlytics.logException(ignore);
		};
		// Fires after 5*60*1000 = 300000 ms, which is five minutes. The tick handler clears the
		// selection and returns the moment to live.
		ticker = new Timer(5*60*1000, 1);
		ticker.getEventDispatcher().add(resetToLiveListener);
		Options.getRead().onChange.add(optionsListener);
		remoteConfig.fetchedCallbacks.add(preferencesListener);
	}
	
	public void stop() {
		// stop() before start(), or called twice, does nothing.
		if (model == null) return;
		Context context = SystemContext.getInstance().getContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(30);
		this.notification = null;

		LocationWeather weather = model.getLocation().weather;
        CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;

		// Listeners and auto-update are detached before model.dispose() so no callback reaches a
		// disposed model.
		model.getMomentModel().onChange.remove(momentListener);

		current.setAutoUpdate(false);
		forecast.setAutoUpdate(false);
		
		model.dispose();
		model = null;
		context.getApplicationContext().unregisterReceiver(forecastItemReceiver);
		YoHost.getInstance().screenOnSignal.remove(downloadListener);
		YoHost.getInstance().screenOffSignal.remove(delayListener);
		Options.getRead().onChange.remove(optionsListener);
		YoHost.getInstance().getRemoteConfigController().fetchedCallbacks.remove(preferencesListener);
		ticker.getEventDispatcher().remove(resetToLiveListener);
		ticker.stop();
		ticker = null;
	}
	
	private void refreshNotification(Event e) {
		try {
			buildNotification();
		}
		catch (ControllerException ignore) {
			Crashlytics.logException(ignore);
		}
	}

	private Notification buildNotification() throws ControllerException {
		// Returns null without posting anything while SystemContext.packageName is set; start()
		// returns early under the same condition.
		if (SystemContext.packageName != null) return null;
        long time = System.currentTimeMillis();
		Context context = SystemContext.getInstance().getContext();
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "prima");
		int priority = (NotificationPrefs.isTemperatureEnabled()) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(priority);
        }
        builder.setCategory("status");
		int visibility = (!NotificationPrefs.isLockScreenEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PUBLIC;
        builder.setVisibility(visibility);

		ForecastNotification forecastNotification = new ForecastNotification(this.model);
		forecastNotification.setUseCustomViews(NotificationPrefs.isForecastEnabled());
		forecastNotification.setSelectedItemId(selectedItemId);

        forecastNotification.applyToBuilder(builder);
        builder.setAutoCancel(false);
        builder.setShowWhen(false);
        builder.setOngoing(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    // The channel is created once and cached; later rebuilds only attach its id. Its id
		    // "prima" must match the id given to the builder above.
		    if (this.channel == null) {
		        String channelName = Strings.get("Ongoing notification");
                this.channel = new NotificationChannel("prima", channelName, NotificationManager.IMPORTANCE_LOW);
                this.channel.setShowBadge(false);
                notificationManager.createNotificationChannel(this.channel);
            }
            builder.setChannelId(this.channel.getId());
        }


		Notification notification;
		try {
			notification = builder.build();
		}
		catch (NullPointerException e) {
			// A null pointer thrown while building the notification is turned into
			// ControllerException, so every caller only has to catch that one type and log it
			// instead of crashing.
			throw new ControllerException();
		}
		setMiuiCustomIcon(notification);

		if (rs.lib.DebugLog.verboseMode) rs.lib.DebugLog.logDebugFormatted("OngoingNotificationController", "updateNotification: finished in %d ms", System.currentTimeMillis() - time);
		long t2 = System.currentTimeMillis();
		DebugLog.logDebug("Ongoing notification posted");
		// Posting with id 30, the same id passed to startForeground and cancelled in stop(),
		// replaces the foreground notification in place rather than adding a second one.
		notificationManager.notify(30, notification);
		if (rs.lib.DebugLog.verboseMode) rs.lib.DebugLog.logDebugFormatted("OngoingNotificationController", "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - t2);
		return notification;
	}

	/**
	 * Acts only on devices flagged as Xiaomi. Reflection failures are swallowed, so other builds
	 * just keep the default icon.
	 */
	private void setMiuiCustomIcon(Notification notification) {
		if (DeviceConfig.xiaomiDevice) {
			try {
				Field extraNotificationField = notification.getClass().getDeclaredField("extraNotification");

				Object extraNotification = extraNotificationField.get(notification);

				Method setCustomizedIconMethod = Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class);
				setCustomizedIconMethod.invoke(extraNotification, true);
			} catch (Exception ignore) {
			}
		}

	}

	private void handleForecastItemIntent(Intent intent) {
        long time = System.currentTimeMillis();
		String locationId = intent.getStringExtra("locationId");
		Utils.assertNotNull(locationId, "Ouch!");
		// The assert above may not stop execution, so a missing location id is also logged and the
		// intent is dropped before the moment is touched.
		if (locationId == null) {
			Crashlytics.logException(new IllegalArgumentException("location id NOT set"));
			return;
		}
		long day = DateUtil.parseDate(intent.getStringExtra("date"));
		long localTime = DateUtil.parseDateAlt(intent.getStringExtra("time"));
		rs.lib.time.Moment moment = model.getMoment();

		// Precedence is date first, then time, then neither. A date that is the moment's current
		// day still re-selects that day when the moment is not in its "day" part. With neither
		// extra the moment goes back to live.
		if (day != 0) {
			if (DateUtil.dayDifference(moment.getLocalTime(), day) != 0) {
				moment.setLocalDay(day);
			}
			else if (!"day".equals(moment.getDayPart())) {
				moment.setLocalDay(day);
			}
		}
		else if (localTime != 0) {
			if (moment.getLocalTimeMs() != localTime) moment.setLocalTime(localTime);
		}
		else {
			if (!moment.isLive()) moment.goLive();
		}
		
		Utils.assertTrue(intent.hasExtra("extra_item_id"), "Ouch!");

		// Returns before apply(), so a date or time already set above stays pending and unapplied
		// until something else applies the moment.
		if (!intent.hasExtra("extra_item_id")) {
			
			Crashlytics.logException(new IllegalArgumentException("onIntent: selected item id missing"));
			return;
		}
		// -1 is the fallback only when the extra is absent, which was excluded above.
		selectedItemId = intent.getIntExtra("extra_item_id", -1);
		Utils.assertFalse(selectedItemId == -1, "Ouch!");
		moment.validate();
		if (rs.lib.DebugLog.verboseMode) rs.lib.DebugLog.logDebugFormatted("OngoingNotificationController", "onIntent: finished in %d ms", System.currentTimeMillis() - time);
		// A non-live selection restarts the five-minute ticker, whose tick resets to live.
		// Returning to live stops a running ticker so no stale reset fires later.
		if (!moment.isLive()) {
			ticker.stop();
			ticker.start();
		}
		else if (ticker.isRunning()) {
			ticker.stop();
		}
		try {
			buildNotification();
		}
		catch (ControllerException ignore) {
			Crashlytics.logException(ignore);
		};
	}
	
	private void logMessage(String format, Object... args) {
		DebugLog.logDebug("OngoingNotificationController::" + String.format(format, args));
	}
	
	private class ControllerException extends Exception {
	}

}
