/*
 * Keeps a MomentWeather in step with a moment model. Location and moment change events mark it
 * invalid and flag the host's delta, and a later apply() rebuilds it. The rebuild chooses current
 * weather, a nowcasting interval, a forecast interval or a blend of current and forecast, based on
 * how far the moment's time lies from now, and then lays debug overrides on top. A listener on the
 * live timer is kept registered while the moment is live and current weather came from the
 * nowcasting provider. Disposal is marked by the weather reference being null, which posted tasks
 * check before they run.
 */
package yo.lib.model.location.moment;

import com.crashlytics.android.Crashlytics;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.core.time.Timer;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.MomentWeatherOriginal;
import yo.lib.model.weather.model.part.Clouds;
import yo.lib.model.weather.model.part.Wind;

public class MomentWeatherController {
	public static final String MAIN_ACTIVITY_LOCATION_NAME = "main moment model";
	/**
	 * Current weather younger than 15 minutes is never replaced by a nowcasting interval.
	 */
	private static final long NOWCASTING_EXPIRATION_AGE_MS = 15 * 60 * 1000;
	private EventListener<Event> onLocationChange = (e) -> this.invalidate();
	private EventListener<Event> onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (isDisposed()) {
				Crashlytics.logException(new IllegalStateException("MomentWeatherController already disposed"));	
				return;
			}
			myHost.requestDelta().moment = true;
			invalidate();
		}
	};
	
	private EventListener<Event> onLiveTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
            if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName()))
				DebugLog.logDebug("MomentWeatherController.onLiveTick(), name=" + myHost.getName());
			// The check runs on the location's thread, where disposal is tested again because it
			// may happen between posting and running.
			myHost.location.getThreadController().post(() -> {
				if (isDisposed()) {
					return null;
				}
				CurrentWeather current = myHost.location.weather.current;
				String lastResponseProviderId = current.getLastResponseProviderId();
				// Ticks do work only for a live moment whose current weather came from the
				// nowcasting provider.
				boolean yes = myHost.moment.isLive() && "foreca-nowcasting".equals(lastResponseProviderId);
				if (!yes) {
					return null;
				}
				WeatherInterval interval = findLiveNowcastingInterval();
				if (myLastLiveNowcastingInterval == interval) {
					return null;
				}
				reflectLiveNowcasting(interval);
				return null;
			});
		}
		
	};

    /**
     * Values set here override matching fields of the computed weather at the end of every
     * rebuild.
     */
    private MomentWeather myDebugWeather;
	private EventListener onDebugWeatherChange = new EventListener() {
		@Override
		public void onEvent(Object event) {
			// invalidate() checks the location thread, so the call is posted there rather than
			// made from the change event.
			myHost.location.getThreadController().post(() -> {
				invalidate();
				return null;
			});
		}
	};

	
	/**
	 * apply() rebuilds only while this is false; invalidate() clears it.
	 */
	private boolean myIsValid = false;
	private MomentModel myHost;
	private MomentWeather myWeather;
	private boolean myIsEnabled = false;
	private WeatherInterval myLastLiveNowcastingInterval;
	/**
	 * -1 means no day limit, so the weather is never marked limited.
	 */
	private int myLimitedDaysCount = -1;

	/**
	 * No listeners are registered until setEnabled(true).
	 */
	public MomentWeatherController(MomentModel model, MomentWeather weather) {
		myHost = model;
		myWeather = weather;
	}

	/**
	 * Nulling the weather marks the controller disposed, so listener callbacks and posted tasks
	 * that run later return early.
	 */
	public void dispose() {
		setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
		// The timer listener is removed on the task runner, the same runner that updateLiveTimer
		// uses to add it.
		SystemContext.getInstance().taskRunner.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				Timer liveTimer = myHost.location.getLocationManager().getLiveTimer();
				if (liveTimer.getEventDispatcher().contains(onLiveTick)) {
					liveTimer.getEventDispatcher().remove(onLiveTick);
				}
				return null;
			}
		});
		myLastLiveNowcastingInterval = null;
	}
	
	/**
	 * Repeated calls with the same value do nothing. Enabling registers the location and moment
	 * listeners and invalidates, while disabling only unregisters them.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		// Location weather must exist. Otherwise this throws after the enabled flag has already
		// changed.
		if (myHost.location.weather == null) throw new RuntimeException("myHost.location.weather is null");
		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.moment.eventDispatcher.remove(onMomentChange);
			return;
		}
		myHost.location.onChange.add(onLocationChange);
		myHost.moment.eventDispatcher.add(onMomentChange);
		invalidate();
	}

	/**
	 * Only marks the weather stale and flags the delta, and the rebuild waits for apply(). It must
	 * be called on the location's thread.
	 */
	public void invalidate() {
		if (isDisposed()) {
			Crashlytics.logException(new IllegalStateException("MomentWeatherController already disposed"));
			return;
		}
		myHost.location.getThreadController().checkThread();
		myIsValid = false;
		MomentModelDelta delta = myHost.requestDelta();
		// Without a delta the flag cannot be set, but myIsValid stays false, so the next apply()
		// still rebuilds.
		if (delta == null) {
			DebugLog.logSevere("MomentWeatherController, delta is null");
			return;
		}
		delta.weather = true;
	}

	/**
	 * Rebuilds at most once per invalidation.
	 */
	public void apply() {
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}

	/**
	 * The timer decision comes first, then the weather is built, debug values are laid over it,
	 * and finally myWeather.apply() publishes the result.
	 */
	private void validate() {
		updateLiveTimer();
		updateWeather();
		debugOverrideWeather();
		myWeather.apply();
	}

	private void updateWeather() {
		// Cleared on each rebuild so that only the paths calling fillOriginal leave original data
		// behind.
		myWeather.originalWeather.clear();
		// A disabled controller follows no weather: the moment has none.
		if (!myIsEnabled) {
			myWeather.clear();
			return;
		}
        if (myHost.moment.isLive()) {
            updateLiveWeather();
            return;
        }
        LocationWeather locationWeather = myHost.location.weather;
        long timeGmt = myHost.moment.getGmt();
		long currentTime = DateUtil.currentTime();
		long start = myHost.moment.getLocalDayStart();
		long end = myHost.moment.getCurrentLocalTime();
		// The limited flag is set only when a count is given and dayDifference reaches it.
		myWeather.setLimited(myLimitedDaysCount != -1 && DateUtil.dayDifference(end, start) >= myLimitedDaysCount);
        // Signed hours from now to the moment, so a moment 90 minutes ahead gives 1.5 and one 30
        // minutes ago gives -0.5.
        float hours = (timeGmt - currentTime) / 1000f / 60 / 60;
        // Past moments within the radius show current weather, and older ones get none.
        if (hours <= 0) {
            if (Math.abs(hours) < MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
                reflectCurrent();
                return;
            }
            myWeather.clear();
			return;
        }
        ForecastWeather forecastWeather = locationWeather.forecast;
        WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(timeGmt);
        float nowcastingAdvantageRadius = MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
        float interpolationHours = MomentWeather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
        // For near-future moments the result lies between current weather and the forecast.
        if (Math.abs(hours) < nowcastingAdvantageRadius) {
            if (interval == null) {
                updateLiveWeather();
                return;
            }
            String lastResponseProviderId = forecastWeather.getLastResponseProviderId();
            boolean isForecaProvider = "foreca".equals(lastResponseProviderId);
            // The default blend covers the last interpolationHours of the advantage radius.
            long blendStart = (long) (currentTime + (nowcastingAdvantageRadius - interpolationHours) * 3600000f);
            long blendEnd = (long) (currentTime + nowcastingAdvantageRadius * 3600000f);
            // With a foreca forecast, moments more than half an hour ahead use the forecast
            // directly, and nearer ones blend over the 30 minutes from now.
            if (isForecaProvider) {
                if (hours > 0.5) {
                    reflectForecast(timeGmt, interval);
                    return;
                }
                blendStart = currentTime;
                blendEnd = (long) (currentTime + 30 * 60 * 1000f);
            }
            else {
                // With other providers, moments before the blend window show live weather.
                if (hours < nowcastingAdvantageRadius - interpolationHours) {
                    updateLiveWeather();
                    return;
                }
            }
            // Fraction of the way from current weather toward the forecast; with a foreca forecast
            // and the moment 15 minutes ahead, blendStart is now and blendEnd is now + 30 min, giving 0.5.
            float frac = (float) (timeGmt - blendStart) / (blendEnd - blendStart);
            // The blend span goes in as minutes, so a 30-minute blend passes 30.
            interpolateBetweenCurrentAndForecast(frac, interval, (long) ((blendEnd - blendStart) / 60000.0));
            return;
        }
        WeatherInterval firstForecastInterval = null;
        if (forecastWeather.getForecastIntervals().size() != 0) {
            firstForecastInterval = forecastWeather.getForecastIntervals().get(0);
        }
        // A moment after the radius but before the first forecast interval falls in a gap, which
        // live weather fills.
        if (interval == null && firstForecastInterval != null && timeGmt < firstForecastInterval.getStart()) {
            updateLiveWeather();
            return;
        }
        if (!forecastWeather.have()) {
			myWeather.clear();
			return;
        }
        if (interval == null) {
            myWeather.clear();
			return;
        }
        reflectForecast(timeGmt, interval);
	}

	/**
	 * Expired current weather falls back to the forecast interval for now. Fresh weather from the
	 * nowcasting provider uses a nowcasting interval when one qualifies, and any other case shows
	 * current weather.
	 */
	private void updateLiveWeather() {
		CurrentWeather current = myHost.location.weather.current;
		if (current.isExpired()) {
			updateLiveWeatherFromForecast();
            return;
		}
		String lastResponseProviderId = current.getLastResponseProviderId();
		if ("foreca-nowcasting".equals(lastResponseProviderId)) {
			WeatherInterval liveNowcastingInterval = findLiveNowcastingInterval();
			if (liveNowcastingInterval != null) {
				reflectLiveNowcasting(liveNowcastingInterval);
				return;
			}
		}
		reflectCurrent();
	}

	private void reflectLiveNowcasting(WeatherInterval interval) {
        // Records the current weather's metadata as the original, then shows the interval as of
        // this instant.
        CurrentWeather current = myHost.location.weather.current;
        fillOriginal(current);
		long time = DateUtil.currentTime();
		reflectForecast(time, interval);
    }

	/**
	 * find valid nowcasting interval to interpolate current
	 */
	private WeatherInterval findLiveNowcastingInterval() {
		LocationWeather weather = myHost.location.weather;
		CurrentWeather current = weather.current;
		long now = DateUtil.currentTime();
		long currentAge = now - current.getUpdateTime();
		if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
			DebugLog.logDebug("live-nowcasting, current.min=" + (currentAge/60000));
		}

		// A negative age, from an update time later than the clock, counts as zero.
		if (currentAge < 0) currentAge = 0;
		if (currentAge < NOWCASTING_EXPIRATION_AGE_MS) return null;
		
		ForecastWeather forecast = weather.forecast;
		// Nowcasting intervals come only from a foreca forecast.
		if (!"foreca".equals(forecast.getLastResponseProviderId())) return null;
		
		WeatherInterval interval = forecast.findForecastIntervalForGmt(now);
		if (interval == null) return null;
		long intervalDuration = interval.getEnd() - interval.getStart();
		// Between 15 and 60 minutes of age, only intervals of at most 30 minutes qualify. For
		// example, at 40 minutes a 60-minute interval gives null, while at 70 minutes any interval
		// found qualifies.
		if (currentAge < 60 * 60 * 1000 && intervalDuration > 30 * 60 * 1000) return null;
		return interval;
	}

	private void updateLiveWeatherFromForecast() {
		long currentTime = DateUtil.currentTime();
		LocationWeather weather = myHost.location.weather;
		CurrentWeather current = weather.current;
		ForecastWeather forecast = weather.forecast;
		WeatherInterval interval = forecast.findForecastIntervalForGmt(currentTime);
		// With no interval covering now, the expired current weather is shown anyway.
		if (interval == null) {
			reflectCurrent();
			return;
		}
		fillOriginal(current);
		reflectForecast(currentTime, interval);
	}

	/**
	 * Interpolates between forecast and current weather
	 */
	private void interpolateBetweenCurrentAndForecast(float forecastFraction, WeatherInterval interval, long intervalDurationMin) {
		// Seeds myWeather with live weather, then moves it toward the interval's weather by the
		// fraction.
		updateLiveWeather();
		MomentWeather weather = interval.getWeather();
		interpolateWeather(forecastFraction, myWeather, weather, intervalDurationMin);
	}

	private void reflectCurrent() {
		LocationWeather locationWeather = myHost.location.weather;
		CurrentWeather current = locationWeather.current;
		// Current weather is reported with its own expiry state and the source "current".
		myWeather.setContent(current.weather);
		myWeather.setExpired(current.isExpired());
		myWeather.setSource("current");
		myWeather.providerId = current.getLastResponseProviderId();
		myWeather.link = current.getWeatherLink();
	}

	private void reflectForecast(long time, WeatherInterval interval) {
		ForecastWeather forecast = myHost.location.weather.forecast;
		LocationWeather locationWeather = myHost.location.weather;
		LibException forecastError = forecast.error;
		// The interval's content is set and applied before the metadata is written.
		myWeather.setContent(interval.getWeather());
		if (forecastError != null) {
			myWeather.setError(forecastError);
		}
		myWeather.apply();
		myWeather.setExpired(false);
		long updateTime = interval.updateTime;
		// A missing interval update time is reported and replaced by the forecast's long-term
		// update time.
		if (DateUtil.isInvalid(updateTime)) {
			Crashlytics.logException(new IllegalStateException("updateTime missing"));
			updateTime = forecast.getLongtermUpdateTime();		
		}
		myWeather.updateTime.value = updateTime;
		if (interval.requestId == null) {
			Crashlytics.logException(new IllegalStateException("requestId missing"));
		}
		myWeather.setSource(interval.requestId);
		myWeather.providerId = forecast.getLastResponseProviderId();
		myWeather.link = forecast.getWeatherLink();
		// The last interval keeps its values. Otherwise the weather moves toward the next interval
		// by position: for an interval from 12:00 to 13:00 and a time of 12:15, the fraction is
		// 0.25 over 60 minutes.
		if (interval.next == null) return;
		long timeFrom = interval.getEnd() - interval.getStart();
		float fraction = (float) (time - interval.getStart()) / timeFrom;
		MomentWeather weather = interval.next.getWeather();
		interpolateWeather(fraction, myWeather, weather, (long) (timeFrom / 60000.0));
	}

	private void interpolateWeather(float forecastFraction, MomentWeather a, MomentWeather b, long intervalDurationMin) {
		// Numeric fields move linearly toward b by the fraction.
		a.temperature.interpolate(b.temperature, forecastFraction);
		Wind aWind = a.wind;
		Wind bWind = b.wind;
		aWind.speed.interpolate(bWind.speed, forecastFraction);
		aWind.gustsSpeed.interpolate(bWind.gustsSpeed, forecastFraction);
		aWind.direction.interpolate(bWind.direction, forecastFraction);
		a.pressure.interpolate(b.pressure, forecastFraction);
		a.humidity.interpolate(b.humidity, forecastFraction);
		long forecastTime = (long)(intervalDurationMin * forecastFraction);

        // transition over the last 40 minutes of the interval
        long from = intervalDurationMin - 40;
		// Visibility and clouds change only in the last 40 minutes. For example, with 60 minutes
		// and a fraction of 0.75, forecastTime is 45, from is 20, and the fraction becomes 25/40 =
		// 0.625.
		float fraction = (float)(forecastTime - from) / 40f;

        if (fraction > 1) fraction = 1;
        // Before the last 40 minutes, visibility and clouds keep a's values.
        if (fraction < 0) return;
		
		a.visibility.interpolate(b.visibility, fraction);
        Clouds aClouds = a.sky.clouds;
        Clouds bClouds = b.sky.clouds;
		// A cloud transition is started only when the cloud values differ.
		if (!Utils.areEqual(aClouds.getValue(), bClouds.getValue())) {
            a.sky.setCloudsTransitionPhase(fraction);
            a.sky.cloudsNext.setString(bClouds);
        }
	}

	private void updateLiveTimer() {
		String lastResponseProviderId = myHost.location.weather.current.getLastResponseProviderId();
		// The decision is made on the calling thread, and registration is posted to the task
		// runner.
		final boolean nowcasting = myIsEnabled && myHost.moment.isLive() && "foreca-nowcasting".equals(lastResponseProviderId);
		SystemContext.getInstance().taskRunner.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (isDisposed()) return null;
				Timer liveTimer = myHost.location.getLocationManager().getLiveTimer();
				// The listener is skipped when it is already in the wanted state, so it is never
				// added twice.
				if (nowcasting == liveTimer.getEventDispatcher().contains(onLiveTick)) return null;
				if (nowcasting) {
					liveTimer.getEventDispatcher().add(onLiveTick);
				}
				else {
					liveTimer.getEventDispatcher().remove(onLiveTick);
				}
				return null;
			}
		});
	}

	private void debugOverrideWeather() {
        // Each field is overridden only when the debug weather provides it.
        if (myDebugWeather == null) return;
        MomentWeather localWeather = myWeather;
        MomentWeather debugWeather = myDebugWeather;
		if (debugWeather.have) localWeather.have = true;
		if (debugWeather.temperature.isProvided()) localWeather.temperature.setNumber(debugWeather.temperature);
        if (debugWeather.sky.clouds.getValue() != null) localWeather.sky.clouds.setString(debugWeather.sky.clouds);
        if (debugWeather.sky.precipitation.isProvided()) {
            localWeather.sky.precipitation.setContent(debugWeather.sky.precipitation);
        	// Debug precipitation also clears the computed visibility.
        	localWeather.visibility.clear();
        }
		if (debugWeather.sky.thunderstorm.isProvided()) {
			localWeather.sky.thunderstorm.setContent(debugWeather.sky.thunderstorm);
			// A debug thunderstorm sets the description, and when one is present it also forces
			// overcast clouds.
			localWeather.sky.description.setValue("Thunderstorm");
			if (debugWeather.sky.thunderstorm.have()) {
				localWeather.sky.clouds.setValue("overcast");
			}
		}
        if (debugWeather.wind.speed.isProvided()) {
            localWeather.wind.speed.setNumber(debugWeather.wind.speed);
            localWeather.wind.speed.calm = debugWeather.wind.speed.calm;
            localWeather.wind.gustsSpeed.setNumber(debugWeather.wind.gustsSpeed);
        }
        if (debugWeather.wind.direction.isProvided()) {
            localWeather.wind.direction.setNumber(debugWeather.wind.direction);
            localWeather.wind.direction.variable = debugWeather.wind.direction.variable;
        }
        if (debugWeather.visibility.isProvided()) {
            localWeather.visibility.set(debugWeather.visibility);
        }
        if (debugWeather.humidity.isProvided()) {
            localWeather.humidity.setNumber(debugWeather.humidity);
        }
    }

	/**
	 * A non-null debug weather gets a listener, so that later edits invalidate. Since invalidate()
	 * runs directly here, the call must come from the location's thread.
	 */
	public void setDebugWeather(MomentWeather debugWeather) {
		myDebugWeather = debugWeather;
		if (debugWeather != null) debugWeather.onChange.add(onDebugWeatherChange);
        invalidate();
	}

	public void setLimitedDaysCount(int limitedDaysCount) {
		// An unchanged count does nothing, and a new one invalidates on the location's thread.
		if(myLimitedDaysCount == limitedDaysCount) return;
		myLimitedDaysCount = limitedDaysCount;
		myHost.location.getThreadController().post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				invalidate();
				return null;
			}
		});
	}

	private void fillOriginal(CurrentWeather current) {
		// Copies the current weather's source, error, presence, expiry and update time into the
		// original record.
		MomentWeatherOriginal o = myWeather.originalWeather;
		o.source = "current";
		o.error = current.weather.getError();
		o.have = current.have();
		o.expired = current.isExpired();
		o.updateTime = current.getUpdateTime();
	}

	/**
	 * Creates the debug weather on first access and registers its change listener, so edits to it
	 * invalidate the controller.
	 */
	public MomentWeather getDebugWeather() {
		if (myDebugWeather == null) {
			myDebugWeather = new MomentWeather();
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		return myDebugWeather;
	}

	private boolean isDisposed() {
		return myWeather == null;
	}
}
