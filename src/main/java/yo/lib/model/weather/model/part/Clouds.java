package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoString;

/**
 * Cloud cover, one of the Cwf.CLOUDS_* values ("clear", "fair", "partlyCloudy", "mostlyCloudy",
 * "overcast").
 */
public class Clouds extends YoString {
}
