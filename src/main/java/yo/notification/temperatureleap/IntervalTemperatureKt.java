/*
 * Reads a weather interval's temperature as a Float, returning null when the interval has no
 * temperature value or the value is NaN, so callers must handle null.
 */
package yo.notification.temperatureleap;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.yodata.YoNumber;

public final class IntervalTemperatureKt {
    public static final Float getIntervalTemperature(WeatherInterval weatherInterval) {
        return readIntervalTemperature(weatherInterval);
    }

    private static final Float readIntervalTemperature(WeatherInterval weatherInterval) {
        YoNumber yoNumber = weatherInterval.getWeather().temperature;
        if (yoNumber == null) {
            return null;
        }
        // A present but NaN number counts as no reading.
        if (yoNumber.isNan()) {
            return null;
        }
        return Float.valueOf(yoNumber.value);
    }
}
