/*
 * YoNumber with a typed copy that delegates to setNumber.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Snow depth on the ground, in cm.
 */
public class Snow extends YoNumber {
	public void setContent(Snow s) {
		setNumber(s);
	}
}
