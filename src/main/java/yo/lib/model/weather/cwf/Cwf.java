/*
 * Defines the string constants that describe clouds, precipitation, mist and intensity, plus
 * visibility defaults in meters, and picks the most significant weather interval from a list.
 * Intervals are ranked by getPriority: a thunderstorm scores 3, rain or hail 2, and anything else,
 * including snow, 1. Ties between precipitating intervals are broken by intensity through
 * WeatherUtil.compareIntensity.
 */
package yo.lib.model.weather.cwf;

import java.util.List;

import rs.lib.util.Utils;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather constants and helpers for picking a weather interval.
 */
public class Cwf {
	/**
	 *  Default visibility in meters for mostly cloudy weather.
	 *  Do not confuse with {@link #VISIBILITY_UNLIMITED_DISTANCE}
	 */
	public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
	/**
	 * Visibility in meters for overcast weather, while 50000 below stands for unlimited distance.
	 */
	public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
	public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;
	
	public static final String SOURCE_PWS = "pws";

	public static final String VISIBILITY_UNLIMITED = "unlimited";
	
	public static final String NO_TRANSLATE = "no_translate";
	
	public static final String CLOUDS_CLEAR = "clear";
	public static final String CLOUDS_FAIR = "fair";
	public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
	public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
	public static final String CLOUDS_OVERCAST = "overcast";
	
	public static final String PRECIP_NO = "no";
	public static final String PRECIP_RAIN = "rain";
	public static final String PRECIP_SNOW = "snow";
	public static final String PRECIP_HAIL = "hail";

	public static final String MIST_DUST = "dust";
	public static final String MIST_FOG = "fog";
	public static final String MIST_HAZE = "haze";
	public static final String MIST_SMOKE = "smoke";
	
	public static final String INTENSITY_REGULAR = "regular";
	public static final String INTENSITY_LIGHT = "light";
	public static final String INTENSITY_HEAVY = "heavy";
	public static final String INTENSITY_UNKNOWN = "unknown";
	
	/**
	 * Returns the interval with the highest priority; among equal priorities a later interval
	 * wins only if it has a higher precipitation intensity.
	 */
	public static WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> list) {
		Utils.assertFalse(list.isEmpty(), "List empty");
		// A single interval is returned without reading its weather.
		if(list.size()==1) return list.get(0);
		WeatherInterval resultInterval = null;
		for(int i = 0; i< list.size(); i++){
			WeatherInterval interval = list.get(i);
			
			// The first interval seeds the result, and each later one is compared against the
			// current leader.
			if(resultInterval == null) {
				resultInterval = interval;
				continue;
			}
			
			int resultPriority = Cwf.getPriority(resultInterval.getWeather());
			int intervalPriority = Cwf.getPriority(interval.getWeather());
			
			// This checks the leader's precipitation, not the candidate's, so the intensity
			// tie-break applies only once the leader has rain, snow or hail.
			boolean hasMetWithIntensity = resultInterval.getWeather().sky.precipitation.isRain()
					|| resultInterval.getWeather().sky.precipitation.isSnow()
					|| resultInterval.getWeather().sky.precipitation.isHail();
			
			if(intervalPriority == resultPriority && hasMetWithIntensity) {
				// Example: two rain intervals both score 2, and the later one replaces the leader
				// when compareIntensity ranks the leader's intensity lower.
				if(WeatherUtil.compareIntensity(resultInterval.getWeather().sky.precipitation.intensity, interval.getWeather().sky.precipitation.intensity) < 0){
					resultInterval = interval;
					continue;
				}
			}
			// Only a strictly higher priority replaces the leader, so among equal priorities with
			// no intensity win the earliest interval stays.
			if(intervalPriority > resultPriority){
				resultInterval = interval;
			}
		}
		return resultInterval;
	}
	
	public static int getPriority(MomentWeather weather){
		int priority = 1;
		
		if(weather.sky.thunderstorm.have()){
			priority = 3;
		}else{
			priority = getPrecipPriority(weather.sky.precipitation.mode);
		}
		
		return priority;
	}
	
	public static int getPrecipPriority(String mode){
		switch (mode){
			// Hail and rain share priority 2, while snow, no precipitation and any other mode fall
			// to 1.
			case Cwf.PRECIP_HAIL:
			case Cwf.PRECIP_RAIN:
				return 2;
			default:
				return 1;
		}
	}
}
