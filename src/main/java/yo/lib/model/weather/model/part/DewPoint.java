package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Dew point temperature, °C.
 */
public class DewPoint extends YoNumber {
}
