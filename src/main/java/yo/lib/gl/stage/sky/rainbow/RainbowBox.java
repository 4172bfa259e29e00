/*
 * Decides whether a rainbow may appear and fades it in or out. A rainbow needs the sun observed,
 * content visible and haveFun. It also needs weather present, a temperature of 5–25 °C, and rain
 * either now at the cached day start or forecast between sunrise and sunset. Finally, a random
 * draw seeded by location and hour must fall below 0.1. The Rainbow child is created on the first
 * hour this holds and is kept afterwards. Its geometry is randomised once, then again whenever the
 * live local day changes. Visibility changes run through onFadeTick on the stage ticker. The final
 * alpha is recomputed by updateRainbow from fade, sun elevation, overcast and air.
 */
package yo.lib.gl.stage.sky.rainbow;

import java.util.List;
import java.util.Random;

import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.Texture;
import rs.lib.gl.effect.Rainbow;
import rs.lib.signal.SignalEvent;
import rs.lib.time.DateUtil;
import rs.lib.time.Moment;
import rs.lib.util.FloatFormat;

import yo.lib.gl.stage.sky.Sky;
import yo.lib.gl.stage.sky.SkyPartBox;
import yo.lib.gl.stage.sky.model.SkyModel;
import yo.lib.gl.stage.sky.model.SkyModelDelta;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class RainbowBox extends SkyPartBox {
	private Rainbow myRainbow;
	private float myModelY = 0;
	private float myModelAlpha = 1;
	private long myRandomiseDate = 0;
	boolean myHaveRainBetweenSunriseAndSunset = false;
	private boolean myTargetVisibility = false;	
	private float myFadeAlpha = 0.0f;
	private boolean myIsFading = false;
	/**
	 * At 0.001 per ms a full fade from 0 to 1 or back takes 1000 ms.
	 */
	private static final float FADE_ALPHA_SPEED_PER_MS = 0.001f;
	private Random myRandomGenerator = new Random();
	
	public RainbowBox(Sky sky) {
		super(sky);
	}
	
	@Override
	protected void doDispose() {
		// Unhooks the fade listener if disposal interrupts a fade, so the ticker stops calling
		// into this box.
		if (myIsFading) {
			myIsFading = false;
			getStageModel().ticker.onTick.remove(onFadeTick);
		}
		super.doDispose();
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (!visible) return;
		updateHaveRainBetweenSunriseAndSunset();
		invalidate();
	}
	
	@Override
	protected void doSkyChange(SignalEvent event) {
		SkyModelDelta delta = (SkyModelDelta)event.data;
		// Deltas that touch neither everything, the stage nor the size are ignored; only whole or
		// weather changes rerun the costly forecast scan.
		if (!delta.all && delta.stageDelta == null && !delta.size) return;

		if (delta.all || (delta.stageDelta != null && (delta.stageDelta.all || delta.stageDelta.weather))) {
			updateHaveRainBetweenSunriseAndSunset();
		}
		invalidate();
	}
	
	@Override
	protected void doValidate() {
		SkyModel model = getSkyModel();
		Moment m = getStageModel().moment;
		long date = m.getLocalDayStart();
		
		boolean visible = model.isSunObserved() && isContentVisible() && getStageModel().haveFun();
		if (!visible) {
			// Leaving visibility hides the rainbow at once without fading and resets the target,
			// so a later return fades in again.
			if (myRainbow != null) {
				myRainbow.setVisible(false);
				myTargetVisibility = false;
			}
			return;
		}
		
		// Whole hours since the epoch in local time, so the draw below changes at most once an
		// hour for a location.
		long hourStart = getStageModel().momentModel.moment.getLocalNow() / (60*60*1000);
		String id = getStageModel().getLocation().getResolvedId();
		long locationId = LocationUtil.getLong(id);
		if (DateUtil.isInvalid(locationId)) {
			throw new IllegalStateException("Unexpected locationId, not a long, id=" + id); 
		}
		// The same location and hour always give the same random value
		myRandomGenerator.setSeed((locationId + hourStart) * 1111151L);
		
		float r = myRandomGenerator.nextFloat();
		
		MomentWeather weather = getStageModel().getWeather();
		float temperatureC = weather.temperature.value;
		boolean havePossible;
		
		// With r below 0.1, roughly one location-hour in ten that meets the weather conditions
		// gets a rainbow.
		if (weather.have && temperatureC >= 5 && temperatureC <= 25 && myHaveRainBetweenSunriseAndSunset && (r < 0.1f)) {
			havePossible = true;
		} else {
			havePossible = false;
		}
		if (havePossible && myRainbow == null) {
			name = "RainbowBox";
			Texture t = mySky.getYoStage().getTextureController().rainbowTextureTask.getTexture();
			myRainbow = new Rainbow(t);
			addChild(myRainbow);
		}
		if (myRainbow == null) return;
		setTargetVisibility(havePossible);
		// While hidden, geometry and alpha are left alone; a fade started above has already made a
		// rising rainbow visible.
		if (!myRainbow.isVisible()) return;
		boolean notInitialized = DateUtil.isInvalid(myRandomiseDate);
		// Re-randomising on a new day happens only for a live moment, so browsing other times
		// keeps the same arc.
		boolean dateChanged = !notInitialized && m.isLive() && myRandomiseDate != date;
		
		if (notInitialized || dateChanged) {
			myRandomiseDate = date;
			randomiseRainbow(myRainbow);
		}
		
		updateRainbow();		
	}

	

	private void updateHaveRainBetweenSunriseAndSunset() {
		myHaveRainBetweenSunriseAndSunset = haveRainBetweenSunriseAndSunset();
	}

	private void randomiseRainbow(Rainbow rainbow) {
		float r;
		r = (float) Math.random();
		r = (float) Math.random();
		r = (float) Math.random();
		r = (float) Math.random();
		
		// Radius is 350 to 550 and the centre is moved up to 0.6 × width left or right of the
		// middle. For radius 400, managedWidth = 201.92, acos(0.5048) ≈ 1.0417 and a1 ≈ 0.529 rad,
		// giving angles a1 − π and −0.529.
		float radius = (float) (350 + Math.random() * 200);
		float r2 = (float) (Math.random() * 0.6);
		float r2_sign = Math.random() < 0.5 ? -r2 : r2;
		float w = getWidth();
		
		rainbow.setRadius(radius);
		float managedWidth = radius - 198.0829f;
		float a1 = (float) ((Math.PI / 2) - (float) Math.acos(managedWidth / radius));
		float a2 = -a1;
		rainbow.setAngles(a1 - (float)Math.PI, a2);
		rainbow.setWidth(120);
		rainbow.setX(getWidth() / 2 + r2_sign * w);
		// Stored so updateRainbow can place the arc centre managedWidth past the box height after
		// resizes.
		myModelY = managedWidth;
		
		myModelAlpha = 0.23338550f;
		
		updateRainbow();
	}
	
	private void updateRainbow() {		
		myRainbow.setY(getHeight() + myModelY);
		
		
		double a = getStageModel().getAstro().sunMoonState.sunPosition.elevation;
		MomentWeather weather = getStageModel().getWeather();
		float overcast = 1 - weather.sky.getOvercastTransitionPhase();
		float airAlpha = getStageModel().air.distanceAirAlpha(1500);
		float rainy = 1 - airAlpha;
		
		// Sun elevation from 5 to 10 degrees is mapped to 0 to 1. For example, with fade 1,
		// elevation 7.5 (0.5), no overcast and air alpha 0.5, alpha ≈ 0.2334 × 0.5 × 0.5 ≈ 0.058.
		float sunFade = FloatFormat.mapRange((float)a, 5, 10, 0, 1);
		float alpha = myFadeAlpha * myModelAlpha * sunFade * overcast * rainy;
		myRainbow.setAlpha(alpha);
	}
	
	private void setTargetVisibility(boolean visible) {
		if (myTargetVisibility == visible) return;
		myTargetVisibility = visible;
		// Showing happens before the fade-in so it is seen; hiding waits until onFadeTick brings
		// alpha to 0.
		if (visible) {
			myRainbow.setVisible(true);
		}
		// One listener serves both directions, since each tick reads myTargetVisibility, so a
		// running fade simply reverses.
		if (myIsFading) return;
		myIsFading = true;
		getStageModel().ticker.onTick.add(onFadeTick);
		updateRainbow();
	}
	
	private boolean haveRainBetweenSunriseAndSunset() {
		LocationWeather lw = getStageModel().getLocation().weather;
		CurrentWeather current = lw.current;
		// Current precipitation counts only at the cached day start; otherwise the forecast
		// decides.
		if (getStageModel().moment.isAtCachedDayStart()) {
			if (current.have() && current.weather.sky.precipitation.isPrecipitation()) {
				return true;
			}
		}
		
		ForecastWeather forecast = lw.forecast;
		if (!lw.forecast.have()) return false;
		SunRiseSetTime riseSet = getStageModel().momentModel.day.getSunRiseSetTime();
		
		double riseHour = riseSet.getRiseHour();
		double setHour = riseSet.getSetHour();
		Moment m = getStageModel().moment;
		float tz = m.getTimeZone();
		long dayStart = m.getLocalDayStart();
		long riseMoment = DateUtil.dateAtHour(dayStart, (float) riseHour);
		long setMoment = DateUtil.dateAtHour(dayStart, (float) setHour);
		long riseGmt = DateUtil.subtractHours(riseMoment, tz);
		long setGmt = DateUtil.subtractHours(setMoment, tz);
		List<WeatherInterval> list = forecast.getForecastIntervals();
		int i0 = forecast.findForecastPointIndexForGmt(riseGmt);
		// A sunrise outside the forecast starts the scan at the first interval; a sunset index of
		// -1 leaves the loop empty.
		if (i0 == -1) i0 = 0;
		int i1 = forecast.findForecastPointIndexForGmt(setGmt);
		for (int i = i0; i < i1 + 1; i++) {
			WeatherInterval wi = list.get(i);
			if (wi.getWeather().sky.precipitation.isPrecipitation()) {
				return true;
			}
		}
		return false;
	}
	
	private EventListener<Event> onFadeTick = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			// Tick delta in ms; a 16 ms tick moves the fade by 0.016.
			long ms = getStageModel().ticker.delta;
			boolean isFadeInComplete = false;
			
			if (myTargetVisibility) {
				myFadeAlpha += ms * FADE_ALPHA_SPEED_PER_MS;
				if (myFadeAlpha > 1) {
					myFadeAlpha = 1;
					isFadeInComplete = true;
				}
			} else {
				myFadeAlpha -= ms * FADE_ALPHA_SPEED_PER_MS;
				if (myFadeAlpha < 0) {
					myFadeAlpha = 0;
					isFadeInComplete = true;
					myRainbow.setVisible(false);
				}
				
			}
			
			updateRainbow();
			
			if (isFadeInComplete) {
				myIsFading = false;
				getStageModel().ticker.onTick.remove(onFadeTick);
				
			}
			
		}
	};

	
	public void test() {
		randomiseRainbow(myRainbow);
	}
}
