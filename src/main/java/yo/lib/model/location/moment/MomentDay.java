/*
 * Caches per-day facts of the host model and recomputes them in apply() only after invalidate().
 * The getters call apply() first, so they are always current. onChange and the day delta are
 * raised only when the day start, the season or the place's info object changes. Weekend,
 * notable-date, moon and forecast queries are not cached.
 */
package yo.lib.model.location.moment;

import java.util.List;

import rs.lib.astro.DayTimeCalculator;
import rs.lib.astro.SunRiseSetTime;
import rs.lib.event.Event;
import rs.lib.geo.EarthPosition;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;

/**
 * The local day of a moment model: its season, sunrise and sunset, weekend and notable dates.
 * onChange is dispatched when the day, its place or its season changes.
 */
public class MomentDay {
	public final Signal<Event> onChange = new Signal<>();
	private final MomentModel myHost;
	private boolean myIsValid;
	private long myDayStart;
	private String mySeasonId;
	private String myDebugSeasonId;
	private SunRiseSetTime mySunRiseSetTime;
	private LocationInfo myInfo;

	public MomentDay(MomentModel host) {
		myHost = host;
	}

	public void invalidate() {
		myIsValid = false;
	}

	public void apply() {
		if (myIsValid) return;
		myIsValid = true;
		long dayStart = DateUtil.dayStart(myHost.moment.getCurrentLocalTime());
		// The debug season overrides the season chosen for the location, which in turn overrides
		// the season map.
		String seasonId = myDebugSeasonId != null ? myDebugSeasonId : myHost.location.getSeasonId();
		LocationInfo info = myHost.location.getInfo();
		// with no season chosen for the place, the day's season comes from the place's season map
		if (seasonId == null && info != null && info.getSeasonMap() != null) seasonId = info.getSeasonMap().findSeasonId(dayStart);
		EarthPosition position = info != null ? info.getEarthPosition() : null;
		SunRiseSetTime sunRiseSet = null;
		if (position != null) {
			DayTimeCalculator calculator = myHost.location.getSunMoonStateComputer();
			// Sunrise and sunset are computed for the day start in the moment's time zone.
			sunRiseSet = calculator.computeSunRiseSetTime(position, dayStart, myHost.moment.getTimeZone());
		}
		// The info is compared by identity, so a new info object counts as a change. A change of
		// sunrise time alone raises nothing.
		boolean changed = dayStart != myDayStart || !Utils.areEqual(seasonId, mySeasonId) || info != myInfo;
		myInfo = info;
		myDayStart = dayStart;
		mySeasonId = seasonId;
		mySunRiseSetTime = sunRiseSet;
		if (changed) {
			myHost.requestDelta().day = true;
			onChange.dispatch(new Event("change"));
		}
	}

	public String getSeasonId() {
		apply();
		return mySeasonId;
	}

	public void setDebugSeasonId(String seasonId) {
		if (Utils.areEqual(myDebugSeasonId, seasonId)) return;
		myDebugSeasonId = seasonId;
		// Setting null clears the override and returns to the normal season.
		invalidate();
		myHost.requestDelta().day = true;
	}

	public SunRiseSetTime getSunRiseSetTime() {
		apply();
		return mySunRiseSetTime;
	}

	public boolean isWeekend() {
		LocationInfo info = myHost.location.getInfo();
		return info != null && info.isWeekend(myHost.moment.getCurrentLocalTime());
	}

	public boolean isNotableDate(int type) {
		LocationInfo info = myHost.location.getInfo();
		return info != null && info.isNotableDate(myHost.moment.getCurrentLocalTime(), type);
	}

	/**
	 * True while the lit part of the moon grows, from new moon to full moon.
	 */
	public boolean isMoonGrowing() {
		LocationInfo info = myHost.location.getInfo();
		if (info == null || info.getEarthPosition() == null) return false;
		DayTimeCalculator calculator = myHost.location.getSunMoonStateComputer();
		long gmt = myHost.moment.getGmt();
		calculator.setTime(gmt);
		double now = calculator.computeState(info.getEarthPosition()).phase;
		// Compares the phase now with the phase six hours later. This leaves the shared calculator
		// at the later time, and MomentAstro.apply sets its own time before each use.
		calculator.setTime(gmt + 6 * 3600000L);
		double later = calculator.computeState(info.getEarthPosition()).phase;
		return later > now;
	}

	/**
	 * The lowest and highest forecast temperatures (with their times) of the intervals between
	 * start and end, GMT; null when the forecast has none there.
	 */
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long start, long end) {
		List<WeatherInterval> intervals = myHost.location.weather.forecast.findForecastIntervals(start, end);
		TemperaturePointRange range = new TemperaturePointRange(null, null);
		for (WeatherInterval interval : intervals) {
			// An interval that began before start is counted at start, so every point time stays
			// inside the range.
			range.expand2(Math.max(start, interval.getStart()), interval.getWeather().temperature.getValue());
		}
		// A min that is still null means that no interval fell in the range.
		return range.min == null ? null : range;
	}
}
