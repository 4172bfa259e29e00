/*
 * Four-slot container of forecast weathers and times, with slot 0 as the current moment and slot 3
 * as the last, plus static helpers that classify precipitation and hours of the day.
 */
package yo.notification.rain;

import rs.lib.LibException;
import rs.lib.time.DateUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;

class ForecastSlots {
	public MomentWeather[] weathers = new MomentWeather[4];
	public long[] times = new long[4];
	public LibException target;

	// Thunderstorm takes precedence over rain and hail.
	public static int getPrecipitationType(MomentWeather weather) {
		Precipitation precipitation = weather.sky.precipitation;
		// Codes are 1 for rain, 2 for hail and -1 for neither; rain wins if both flags are set.
		int type = precipitation.isRain() ? 1 : (precipitation.isHail() ? 2 : -1);
		if (weather.sky.thunderstorm.have()) type = 3;
		return type;
	}

	public static int getDayPartIndex(long time) {
		int hour = DateUtil.hourOf(time);
		int dayPartIndex;
		// Hours 5-11 give 0, 12-16 give 1 and 17-21 give 2; all other hours, such as 23 or 4, wrap
		// across midnight into 3.
		if (hour >= 5 && hour < 12) {
			dayPartIndex = 0;
		}
		else if (hour >= 12 && hour < 17) {
			dayPartIndex = 1;
		}
		else if (hour >= 17 && hour < 22) {
			dayPartIndex = 2;
		}
		else {
			dayPartIndex = 3;
		}
		return dayPartIndex;
	}

	public MomentWeather getCurrentWeather() {
		return weathers[0];
	}

	public void setCurrentWeather(MomentWeather weather) {
		weathers[0] = weather;
	}

	public MomentWeather getLastWeather() {
		return weathers[3];
	}

	public void resetTimes() {
		times = new long[4];
	}

	
}
