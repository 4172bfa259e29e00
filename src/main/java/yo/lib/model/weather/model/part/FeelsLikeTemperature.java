package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Apparent ("feels like") temperature, °C.
 */
public class FeelsLikeTemperature extends YoNumber {
}
