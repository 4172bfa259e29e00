/*
 * Promo step that pins the clock and fake weather, then plays a short fast-forward of the day.
 * doStart fixes the time and requests the village landscape in summer. It loads the current and
 * forecast weather JSON through the tour, shifts their start times to the fixed clock and
 * timezone, and reapplies the location and location manager. Each stage tick then calls advance, a
 * state machine over stage and startTime that waits, fast-forwards scene time until 18:00 local,
 * waits again and finishes.
 */
package yo.app.promo;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.core.deferred.ControllerRegistry;
import rs.lib.event.Event;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;

import yo.app.AppCore;
import yo.app.model.LocationHolder;
import yo.host.YoHost;
import yo.lib.debug.DebugWeatherUtil;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentWeatherController;
import yo.lib.model.weather.model.MomentWeather;

public class PromoWeatherStep extends PromoStepBase {
	
	public PromoWeatherStep(PromoSequence tour) {
		super(tour);
	}
	
	/**
	 * State of advance. 0 is the first tick, 1 a pause, 2 the fast-forward and 3 the final pause.
	 * 4 waits and then sets snow, 5 waits and then clears it. Any other value finishes the step.
	 */
	private int stage;
	/**
	 * Wall-clock start of the current wait; each transition into a waiting stage resets it.
	 */
	private long startTime;
	

	@Override
	protected void doStart() {
		stage = 0;
		startTime = System.currentTimeMillis();
		AppCore host = tour.getHost();
		LocationHolder appModel = host.getModel();
		Location location = appModel.getLocation();
		MomentModel momentModel = appModel.getMomentModel();
		float timeZone = (float)momentModel.moment.getTimeZone();
		// The given fields minus the location's timezone offset in hours times 3,600,000 ms; a
		// zone of 3 subtracts 10,800,000 ms.
		long timeMs = (long)(DateUtil.dateFromFields(2017, 4, 15, 4, 0, 0) - location.getInfo().getTimeZone() * (60 * 60 * 1E3f));
		DateUtil.setFixedTime(timeMs);
		startWithSeason("com.yowindow.village", SeasonMap.SEASON_SUMMER);

		Moment moment = momentModel.moment;
		moment.goLive();
		
        // Read after setFixedTime, so the current-weather JSON is shifted to the fixed instant
        // rather than the real clock.
        long time = DateUtil.currentTime();
		JSONObject json = tour.loadWeatherJson("currentForPromo");
		DebugWeatherUtil.adjustCurrentDomStartTime(json, time);
		location.weather.current.setDebugJson(json);
		
		
		json = tour.loadWeatherJson("forecastForPromo");
		DebugWeatherUtil.adjustForecastDomStartTime(json, timeZone);
		location.weather.forecast.setDebugJson(json);
		
		if (!PromoStepBase.skipPromo) {
			// Only runs once skipPromo is false; the name comes from the locale preset set up by
			// PromoSequence.
			location.getInfo().setName(this.tour.localeOptions.cityName(0));
		}
		
		// Marks every part of the location as changed, so apply pushes the name and the debug
		// weather together.
		location.getDelta().all = true;
		location.apply();
		
		LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
		lm.invalidate();
		lm.apply();
	}
	
	@Override
	protected void onTick(Event event) {
		super.onTick(event);
		advance(tour.getHost().getView().hud.stage.getModel().ticker.delta);
	}
	
	private void advance(float deltaTime) {
		AppCore host = tour.getHost();
		long delta = System.currentTimeMillis() - startTime;
		MomentModel momentModel = host.getModel().getMomentModel();
		Moment moment = momentModel.moment;
		
		int step = stage;
		// The first tick only moves to stage 1 and keeps startTime, so the stage-1 wait counts
		// from doStart.
		if (step == 0) {
			stage = 1;
			return;
		}
		if (step == 4) {
			// Waits scale with DebugLog.timeScale: at scale 2 this becomes 3000 ms.
			if (delta < 1500.0 * DebugLog.timeScale) return;
			MomentWeather weather = new MomentWeather();
			weather.sky.clouds.setValue("mostlyCloudy");
			weather.sky.precipitation.mode = "snow";
			weather.sky.precipitation.error = null;
			weather.sky.precipitation.intensity = "regular";
			MomentWeatherController controller = tour.getHost().getModel().getMomentModel().weatherController;
			controller.setDebugWeather(weather);
			controller.apply();
			stage = 5;
			startTime = System.currentTimeMillis();
			return;
		}
		if (step == 5) {
			if (delta < 500.0 * DebugLog.timeScale) return;
			MomentWeatherController controller = tour.getHost().getModel().getMomentModel().weatherController;
			controller.setDebugWeather(null);
			controller.apply();
			stage = 1;
			startTime = System.currentTimeMillis();
			return;
		}
		if (step == 1) {
			if (delta < 1500.0 * DebugLog.timeScale) return;
			stage = 2;
			startTime = System.currentTimeMillis();
			return;
		}
		if (step == 2) {
			// minutes of scene time to advance on this tick
			float k = deltaTime * 5 / 1000f * 60;
			k /= DebugLog.timeScale;
			// k is deltaTime times 0.3 minutes, divided by the time scale and truncated. A 16 ms
			// tick at scale 1 gives 4.8, so 4 minutes; ticks under 10/3 ms at scale 1 move
			// nothing.
			long minutes = (long)k;
			long time = moment.getLocalNow() + minutes * 60000;
			moment.setLocalTime(time);
			moment.validate();
			momentModel.invalidateAll();
			momentModel.apply();
			int h = DateUtil.hourOf(time);
			// When the advanced local hour reaches 18, fast-forwarding stops and the 2000 ms final
			// wait begins.
			if (h >= 18) {
				stage = 3;
				startTime = System.currentTimeMillis();
			}
			return;
		}
		// After this wait, and for any stage value not handled above, control falls through and
		// finishes the step.
		if (step == 3) {
			float scale = DebugLog.timeScale;
			if (delta < 2000 * scale) return;
		}
		finish();
		// The HUD is invalidated and a deferred flush is requested after finishing, so the final
		// state is redrawn.
		host.getView().hud.invalidate();
		ControllerRegistry.getCurrent().getDeferrer().requestFlush();
		
	}
	
	@Override
	protected void doFinish() {
		super.doFinish();
	}


}
