/*
 * Typed copy over YoString that delegates to setString, so only another Mist can be copied in.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoString;

/**
 * Mist kind, one of the Cwf.MIST_* values ("dust", "fog", "haze", "smoke").
 */
public class Mist extends YoString {
	public void setContent(Mist m) {
		setString(m);
	}
}
