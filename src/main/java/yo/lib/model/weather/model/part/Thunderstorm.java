/*
 * YoString whose have() treats null and "no" as absent; "yes", or any other text, gives true.
 */
package yo.lib.model.weather.model.part;

import rs.lib.util.Utils;

import yo.lib.model.yodata.YoString;

/**
 * Thunderstorm state; any value other than null or "no" means a thunderstorm is present.
 */
public class Thunderstorm extends YoString {
	public void setContent(Thunderstorm t) {
		setString(t);
	}

	public boolean have() {
		return getValue() != null && !Utils.areEqual(getValue(), "no");
	}
}
