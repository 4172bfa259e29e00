/*
 * Holds no state, so one instance can serve every caller. The name pickWeatherId returns is either
 * one of its own literals or the sky's clouds value passed through unchanged. convertForDayTime
 * must therefore know every such name; a name it does not know lands on frame 0.
 */
package yo.lib.gl.ui.weather;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Picks the weather icon for a moment's weather. The icon is a frame index into the weather icon
 * sets (the GL atlases "weather_icons" and "weather_icons_large", frames "00".."21", and the
 * drawables weather_icons_color_large_00..21):
 * <pre>
 *  0 unsupported                 11 rain
 *  1 clear, day       2 night    12 heavy rain
 *  3 fair, day        4 night    13 light snow
 *  5 partly cloudy    6 night    14 snow
 *  7 mostly cloudy    8 night    15 heavy snow
 *  9 overcast                    16 hail
 * 10 light rain                  17 thunderstorm
 * 18 mist            19 rain showers, day    20 rain showers, night    21 thunderstorm with rain
 * </pre>
 * Picking goes in two steps: pickWeatherId() names the weather regardless of the time of day, and
 * convertForDayTime() turns the name into the frame of the day or the night.
 */
public class WeatherIconPicker {
	/**
	 * Frames 0 to 21.
	 */
	public static final int ICON_COUNT = 22;

	/**
	 * The weather id, or null when there is no weather. Thunderstorm wins over precipitation,
	 * precipitation over mist, mist over the clouds. Rain under a sky that is not mostly cloudy or
	 * overcast is a shower.
	 */
	public String pickWeatherId(MomentWeather weather) {
		// A weather object without data counts as no weather, which pickForDayTime turns into -1.
		if (weather == null || !weather.have) return null;
		WeatherSky sky = weather.sky;
		Precipitation precipitation = sky.precipitation;
		String clouds = sky.clouds.getValue();
		if (sky.thunderstorm.have()) {
			// Hail during a thunderstorm also gives the thunderstorm-with-rain frame.
			return precipitation.isRain() || precipitation.isHail() ? "thunderstormRain" : "thunderstorm";
		}
		if (precipitation.isHail()) return "hail";
		if (precipitation.isRain()) {
			// Heavy rain is tested before the sky, so it is never a shower.
			if (Cwf.INTENSITY_HEAVY.equals(precipitation.intensity)) return "heavyRain";
			boolean brokenSky = Cwf.CLOUDS_CLEAR.equals(clouds) || Cwf.CLOUDS_FAIR.equals(clouds) || Cwf.CLOUDS_PARTLY_CLOUDY.equals(clouds);
			// For example, light rain under a partly cloudy sky gives "showers", frame 19 by day
			// and 20 by night, not light rain.
			if (brokenSky) return "showers";
			return Cwf.INTENSITY_LIGHT.equals(precipitation.intensity) ? "lightRain" : "rain";
		}
		if (precipitation.isSnow()) {
			if (Cwf.INTENSITY_LIGHT.equals(precipitation.intensity)) return "lightSnow";
			if (Cwf.INTENSITY_HEAVY.equals(precipitation.intensity)) return "heavySnow";
			// Snow whose intensity is neither light nor heavy, null included, is plain snow.
			return "snow";
		}
		if (sky.mist.isProvided()) return "mist";
		if (clouds == null) return "unsupported";
		// The clouds value doubles as the id; a value convertForDayTime does not list gives frame
		// 0.
		return clouds;
	}

	/**
	 * The frame of the weather id for day or night; ids that have one look for both share it.
	 * An unknown id gives the unsupported frame, a null id -1.
	 */
	public int convertForDayTime(String weatherId, boolean isNight) {
		if (weatherId == null) return -1;
		// The Cwf cloud constants serve as case labels, so they must stay compile-time String
		// constants.
		switch (weatherId) {
			case Cwf.CLOUDS_CLEAR: return isNight ? 2 : 1;
			case Cwf.CLOUDS_FAIR: return isNight ? 4 : 3;
			case Cwf.CLOUDS_PARTLY_CLOUDY: return isNight ? 6 : 5;
			case Cwf.CLOUDS_MOSTLY_CLOUDY: return isNight ? 8 : 7;
			case Cwf.CLOUDS_OVERCAST: return 9;
			case "lightRain": return 10;
			case "rain": return 11;
			case "heavyRain": return 12;
			case "lightSnow": return 13;
			case "snow": return 14;
			case "heavySnow": return 15;
			case "hail": return 16;
			case "thunderstorm": return 17;
			case "mist": return 18;
			case "showers": return isNight ? 20 : 19;
			case "thunderstormRain": return 21;
			// "unsupported" from pickWeatherId also ends here.
			default: return WeatherIcon.UNSUPPORTED;
		}
	}

	/**
	 * The frame for the weather at day or night, -1 when there is no weather.
	 */
	public int pickForDayTime(MomentWeather weather, boolean isNight) {
		return convertForDayTime(pickWeatherId(weather), isNight);
	}
}
