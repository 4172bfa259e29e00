/*
 * Describes a span from start to end, with a MomentWeather, an update time and a request id, and
 * can link to a following interval through next to form a chain. toString prints this interval in
 * full and only the immediate next one, indented.
 */
package yo.lib.model.location.weather;

import rs.lib.core.text.TextIndenter;
import rs.lib.time.DateUtil;

import yo.lib.model.weather.model.MomentWeather;

public final class WeatherInterval {
	private long end;
	private long start;
	public long updateTime;
	public String requestId;
	private MomentWeather weather;
	public WeatherInterval next;

	public final long getStart() {
		return this.start;
	}

	public final void setStart(long start) {
		this.start = start;
	}

	public final long getEnd() {
		return this.end;
	}

	public final void setEnd(long end) {
		this.end = end;
	}

	public final MomentWeather getWeather() {
		return this.weather;
	}

	public WeatherInterval() {
		this.weather = new MomentWeather();
	}

	/**
	 * Copies start, end and next, but assigns the same MomentWeather reference, so changes to the
	 * copy's weather also show in the source. updateTime and requestId keep their default values.
	 */
	public WeatherInterval(WeatherInterval weatherInterval) {
		this.start = weatherInterval.start;
		this.end = weatherInterval.end;
		this.next = weatherInterval.next;
		this.weather = weatherInterval.weather;
	}

	public final void dispose() {
	}

	@Override
	public String toString() {
		String stringShallow = toStringShallow();
		WeatherInterval next = this.next;
		if (next != null) {
			// Only next.toStringShallow is appended, so for a chain a, b, c, calling a.toString
			// prints a and b but not c.
			stringShallow = new StringBuilder(stringShallow).append("\n").append("next...").append("\n").append(TextIndenter.instance.indent(next.toStringShallow())).toString();
		}
		return stringShallow;
	}

	/**
	 * Formats start and end with DateUtil.toDateString and indents the weather text beneath them.
	 * It never follows next.
	 */
	public final String toStringShallow() {
		String startString = DateUtil.toDateString(this.start);
		String endString = DateUtil.toDateString(this.end);
		String weatherString = this.weather.toString();
		return "start=" + startString + "\n" + "end=" + endString + "\n" + "weather...\n" + TextIndenter.instance.indent(weatherString);
	}
}
