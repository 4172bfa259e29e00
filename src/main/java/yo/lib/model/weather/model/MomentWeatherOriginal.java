/*
 * Plain record of the substituted current weather's status, with no logic beyond clear and copy.
 * MomentWeather.isSubstituted tests only source, and clone() copies the record with setContent,
 * which shares the error object rather than duplicating it.
 */
package yo.lib.model.weather.model;

import rs.lib.LibException;
import rs.lib.time.DateUtil;

/**
 * State of the current weather that a moment's weather stands in for, kept when the forecast is
 * shown instead of it. A null source means nothing was substituted.
 */
public class MomentWeatherOriginal {
	public String source;
	public LibException error;
	public boolean have;
	public boolean expired;
	public long updateTime = DateUtil.INVALID_TIME;

	public void clear() {
		source = null;
		error = null;
		have = false;
		expired = false;
		updateTime = DateUtil.INVALID_TIME;
	}

	public void setContent(MomentWeatherOriginal o) {
		source = o.source;
		error = o.error;
		have = o.have;
		expired = o.expired;
		updateTime = o.updateTime;
	}
}
