/*
 * Turns the lists of available time strings from loaded capabilities into lists of TimeMoment
 * entries for the precipitation view. buildFromCapabilities and buildFromTimes switch on the
 * product to pick one builder per product family. Most builders start from the entry at the
 * layer's current index and mark it isNow. They then walk backward, prepending past moments, and
 * forward, appending future ones, keeping entries only by their minute and second. Later steps
 * thin out to wider gaps, and fixed size caps bound each pass. For radar products read from
 * capabilities, the future steps come from the 15-minute forecast layer instead of the radar
 * layer.
 */
package yo.radar.tile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.lib.time.DateUtil;
import rs.lib.util.Utils;
import yo.radar.foreca.model.CapabilitiesData;
import yo.radar.foreca.model.ImageData;
import yo.radar.foreca.model.TimesData;
import yo.radar.log.YoLog;

/**
 * Static class that provides methods for time tile image selection for
 * precipitation view.<br>
 */
public class TimeMomentPicker {

	/**
	 * Builds set of time momenets for specified product from capabilities loaded
	 * 
	 * @return set or null for an unsupported product
	 */
	public static List<TimeMoment> buildFromCapabilities(ForecaProduct product, CapabilitiesData capabilities) {
		// Through buildFromTimes, FORECA_PRECIP_FORECAST_15MIN goes to buildPrecip15MinFromTimes
		// and FORECA_PRECIP_FORECAST to buildDefaultFromTimes; any other product gets null.
		switch (product) {
		case FORECA_JAPAN_RADAR:
		case FORECA_AUSTRALIA_RADAR:
		case FORECA_EU_RADAR:
		case FORECA_NA_RADAR: {
			return buildRadarFromCapabilities(product, capabilities);
		}
		case FORECA_PRECIP_FORECAST_15MIN:
		case FORECA_PRECIP_FORECAST: {
			TimesData times = capabilities.getImageData(product.getLayerId()).times;
			return buildFromTimes(product, times);
		}
		default:
			return null;
		}
	}

	/**
	 * Joins radar history with forecast steps: up to 6 past radar moments, the current one, then
	 * hourly and sparser forecast moments. Each pass checks for fewer than 21 entries before
	 * adding one, so the list holds at most 21.
	 */
	private static List<TimeMoment> buildRadarFromCapabilities(ForecaProduct product, CapabilitiesData capabilities) {
		List<TimeMoment> moments = new ArrayList<TimeMoment>();
		TimeMoment time;

		ImageData imageData = capabilities.getImageData(product.getLayerId());
		TimesData timesData;
		List<String> times;
		Date iterationTime;
		ArrayList<TimeMoment> secondary;

		timesData = imageData.times;
		times = timesData.available;
		iterationTime = TimesData.parseDate(times.get(timesData.current));
		TimeMoment current = time = new TimeMoment(iterationTime.getTime());
		time.product = product;
		time.isNow = true;
		moments.add(time);

		secondary = new ArrayList<TimeMoment>();
		// Prepending while walking backward keeps the list in the order of the available times.
		// Only half-hour entries count: 11:30:00 is kept, while 11:50:00 and 11:30:20 are skipped.
		for (int n = 21, i = timesData.current - 1; i >= 0 && moments.size() < n && secondary.size() < 6; i--) {
			iterationTime = TimesData.parseDate(times.get(i));
			boolean isHalfHour = DateUtil.minuteOf(iterationTime.getTime()) == 0
					|| DateUtil.minuteOf(iterationTime.getTime()) == 30;

			if (isHalfHour && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				moments.add(0, time);
				secondary.add(time);
			}
		}

		// The forecast layer has its own current index, which is separate from the radar one.
		ForecaProduct forecastProduct = ForecaProduct.FORECA_PRECIP_FORECAST_15MIN;
		imageData = capabilities.getImageData(forecastProduct.getLayerId());
		timesData = imageData.times;
		times = timesData.available;

		secondary.clear();
		// index of the last fully processed step, the hourly pass resumes from there
		int forecastStartIndex = timesData.current + 1;
		// The first gap is measured from the radar current time, which is the last element because
		// past moments were prepended.
		long prevTimeMillis = moments.get(moments.size() - 1).getTimeMillis();
		for (int n = 21, i = forecastStartIndex; i < times.size() && moments.size() < n && secondary.size() < 12; i++) {
			iterationTime = TimesData.parseDate(times.get(i));

			// toMinutes truncates, so a gap under 16 minutes passes, and the first larger gap ends
			// the pass. With radar now at 12:00 and forecast steps 12:15, 12:30, 12:45, 13:00, the
			// entry 13:00 is added; a jump from 13:00 to 13:30 then stops the pass.
			boolean isSequential = TimeUnit.MILLISECONDS.toMinutes(iterationTime.getTime() - prevTimeMillis) <= 15;
			if (!isSequential)
				break;

			if (DateUtil.minuteOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = forecastProduct;
				moments.add(time);
				secondary.add(time);
			}

			// prevTimeMillis follows every examined entry, so each gap is between neighbouring
			// forecast entries, not from the last added moment.
			prevTimeMillis = iterationTime.getTime();
			forecastStartIndex = i;
		}

		secondary.clear();
		for (int n = 21, i = forecastStartIndex; i < times.size() && moments.size() < n && secondary.size() < 12; i++) {
			long delta = moments.get(moments.size() - 1).getTimeMillis() - current.getTimeMillis();
			// toHours truncates, so the pass stops once the last moment is 25 hours or more after
			// the radar current time.
			if (TimeUnit.MILLISECONDS.toHours(delta) > 24)
				break;
			iterationTime = TimesData.parseDate(times.get(i));
			boolean isHalfHour = DateUtil.minuteOf(iterationTime.getTime()) == 0;

			if (isHalfHour) {
				TimeMoment lastMoment = moments.get(moments.size() - 1);
				// After 15:00, the entry 16:00 is skipped and 17:00 is added.
				boolean isOk = TimeUnit.MILLISECONDS.toHours(iterationTime.getTime() - lastMoment.getTimeMillis()) >= 2;
				if (!isOk)
					continue;
				time = new TimeMoment(iterationTime.getTime());
				time.product = forecastProduct;
				moments.add(time);
				secondary.add(time);
			}
		}

		return moments;
	}

	/**
	 * Builds set of time momenets for specified product from times loaded
	 * 
	 * @return set or null if a date is missing
	 */
	public static List<TimeMoment> buildFromTimes(ForecaProduct product, TimesData times) {
		switch (product) {
		case FORECA_JAPAN_RADAR:
			return buildJapanFromTimes(product, times);
		case FORECA_EU_RADAR:
		case FORECA_NA_RADAR:
		case FORECA_AUSTRALIA_RADAR:
			return buildRadarFromTimes(product, times);
		case FORECA_PRECIP_FORECAST_15MIN:
			return buildPrecip15MinFromTimes(product, times);
		default:
			return buildDefaultFromTimes(product, times);
		}
	}

	/**
	 * Gives up to 6 past half-hour moments, the current one, future half-hour moments until there
	 * are 10 in all, then top-of-hour moments until there are 17.
	 */
	private static List<TimeMoment> buildRadarFromTimes(ForecaProduct product, TimesData times) {
		List<TimeMoment> moments = new ArrayList<TimeMoment>();
		TimeMoment time;

		List<String> availableTimes = times.available;
		int current = times.current;
		time = createCurrentTimeMoment(product, times, availableTimes, current);
		moments.add(time);

		Date iterationTime;

		for (int n = 7, i = current - 1; i >= 0 && moments.size() < n; i--) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isHalfHour = DateUtil.minuteOf(iterationTime.getTime()) == 0
					|| DateUtil.minuteOf(iterationTime.getTime()) == 30;

			if (isHalfHour && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				moments.add(0, time);
			}
		}

		for (int n = 10, i = current + 1; i < availableTimes.size() && moments.size() < n; i++) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isHalfHour = DateUtil.minuteOf(iterationTime.getTime()) == 0
					|| DateUtil.minuteOf(iterationTime.getTime()) == 30;

			TimeMoment lastMoment = moments.get(moments.size() - 1);
			// A larger gap skips only this entry, but the last moment stays the same, so each
			// later entry is still compared with it.
			boolean isSequential = TimeUnit.MILLISECONDS.toMinutes(iterationTime.getTime() - lastMoment.getTimeMillis()) <= 30;
			if (!isSequential)
				continue;

			if (isHalfHour && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				moments.add(time);
			}
		}

		// Starts at current + 4 whatever index the previous pass reached; earlier entries give a
		// zero or negative gap and fail the check below.
		for (int n = 17, i = current + 4; i < availableTimes.size() && moments.size() < n; i++) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isHourly = DateUtil.minuteOf(iterationTime.getTime()) == 0;

			TimeMoment lastMoment = moments.get(moments.size() - 1);
			// Needs two whole hours or more: after 14:30, 16:00 (1.5 h) is skipped and 17:00 (2.5
			// h) is added.
			boolean isHourStep = TimeUnit.MILLISECONDS.toHours(iterationTime.getTime() - lastMoment.getTimeMillis()) > 1;
			if (isHourly && isHourStep && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				moments.add(time);
			}
		}

		return moments;
	}

	/**
	 * Runs the same past and near-future passes as buildRadarFromTimes with the same caps, but
	 * without the hourly tail, so it returns at most 10 moments.
	 */
	private static List<TimeMoment> buildJapanFromTimes(ForecaProduct product, TimesData times) {
		List<TimeMoment> moments = new ArrayList<TimeMoment>();
		TimeMoment time;

		List<String> availableTimes = times.available;
		int current = times.current;
		time = createCurrentTimeMoment(product, times, availableTimes, current);
		moments.add(time);

		Date iterationTime;

		int n = 7;
		for (int i = current - 1; i >= 0 && moments.size() < n; i--) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isHalfHour = DateUtil.minuteOf(iterationTime.getTime()) == 0
					|| DateUtil.minuteOf(iterationTime.getTime()) == 30;

			if (isHalfHour && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				moments.add(0, time);
			}
		}

		n = 10;
		for (int i = current + 1; i < availableTimes.size() && moments.size() < n; i++) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isHalfHour = DateUtil.minuteOf(iterationTime.getTime()) == 0
					|| DateUtil.minuteOf(iterationTime.getTime()) == 30;

			TimeMoment lastMoment = moments.get(moments.size() - 1);
			boolean isSequential = TimeUnit.MILLISECONDS.toMinutes(iterationTime.getTime() - lastMoment.getTimeMillis()) <= 30;
			if (!isSequential)
				continue;

			if (isHalfHour && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				moments.add(time);
			}

		}

		return moments;
	}

	private static TimeMoment createCurrentTimeMoment(ForecaProduct product, TimesData times,
			List<String> availableTimes, int current) {
		TimeMoment time;
		Date iterationTime;
		iterationTime = TimesData.parseDate(availableTimes.get(current));
		time = new TimeMoment(iterationTime.getTime());
		time.product = product;
		time.isNow = true;
		return time;
	}

	/**
	 * Takes a run of consecutive indexes around times.current without filtering by minute, clamped
	 * to the list bounds: two before and four after, or six on each side for radar products. For
	 * example, current 5 with 8 entries gives indexes 3 to 7.
	 */
	private static List<TimeMoment> buildDefaultFromTimes(ForecaProduct product, TimesData times) {
		List<TimeMoment> moments = new ArrayList<TimeMoment>();
		TimeMoment moment;

		int selectedTimeIndex = times.current;

		int startIndex = Math.max(selectedTimeIndex - 2, 0);
		int radius = 4;

		if (product == ForecaProduct.FORECA_EU_RADAR || product == ForecaProduct.FORECA_NA_RADAR
				|| product == ForecaProduct.FORECA_AUSTRALIA_RADAR || product == ForecaProduct.FORECA_JAPAN_RADAR) {
			radius = 6;
			startIndex = Math.max(selectedTimeIndex - 6, 0);
		}

		if (startIndex == selectedTimeIndex && selectedTimeIndex > 0)
			startIndex = selectedTimeIndex - 1;

		int radiusEnd = selectedTimeIndex + radius;
		int endIndex = Math.min(radiusEnd, times.available.size() - 1);

		if (startIndex < 0) {
			// compensate so that we have enough time moment images
			while (startIndex < 0) {
				radius = radius >> 1;
				startIndex = selectedTimeIndex - radius;
			}
			endIndex = Math.min(radiusEnd + (selectedTimeIndex - startIndex),
					times.available.size() - 1);
		}

		for (int i = startIndex; i <= endIndex; i++) {
			Date date = times.getDate(i);
			Utils.assertNotNull(date, "date null for " + times.available.get(i));
			// If execution gets past the assertion, a null date logs a warning and the whole build
			// returns null, so callers must handle a null list.
			if (date == null) {
				YoLog.warning("YoRadar::TimeMomentPicker",
						"onCapabilitiesLoaded: imageData date null for %s, position=%d", date, i);
				return null;
			}
			moment = new TimeMoment(date.getTime());
			moment.product = product;

			if (i == selectedTimeIndex)
				moment.isNow = true;

			moments.add(moment);
		}
		return moments;
	}

	/**
	 * Builds the current moment, then up to 12 following top-of-hour entries, then entries about
	 * three hours apart, for at most about 17 moments.
	 */
	private static List<TimeMoment> buildPrecip15MinFromTimes(ForecaProduct product, TimesData times) {
		List<TimeMoment> set = new ArrayList<TimeMoment>();
		TimeMoment time;

		List<String> availableTimes = times.available;
		int timeIndex = times.current;
		TimeMoment current = createCurrentTimeMoment(product, times, availableTimes, timeIndex);
		set.add(current);

		Date iterationTime;

		for (int n = 1, i = timeIndex; i >= 0 && set.size() < n; i--) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isTopOfTheHour = iterationTime.getTime() < current.getTimeMillis()
					&& DateUtil.minuteOf(iterationTime.getTime()) == 0;

			if (isTopOfTheHour && DateUtil.secondOf(iterationTime.getTime()) == 0) {
				time = new TimeMoment(iterationTime.getTime());
				time.product = product;
				set.add(0, time);
			}
		}

		long prevTime = current.getTimeMillis();
		// Only entries after the current time count. Each must be on the hour with zero seconds
		// and under two hours after the previously examined entry. timeIndex records the last one
		// added.
		for (int n = 13, i = timeIndex; i < availableTimes.size() && set.size() < n; i++) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			if (iterationTime.getTime() > current.getTimeMillis()) {

				boolean isSequential = TimeUnit.MILLISECONDS.toHours(iterationTime.getTime() - prevTime) <= 1;

				if (isSequential && DateUtil.minuteOf(iterationTime.getTime()) == 0
						&& DateUtil.secondOf(iterationTime.getTime()) == 0) {
					time = new TimeMoment(iterationTime.getTime());
					time.product = product;
					set.add(time);
					timeIndex = i;
				}
			}
			prevTime = iterationTime.getTime();
		}

		prevTime = set.get(set.size() - 1).getTimeMillis();
		long prevEvenHalfTime = prevTime;
		// Resumes at the last hourly index. That entry has a zero gap and only seeds
		// prevEvenHalfTime, which holds the latest top-of-hour entry seen.
		for (int n = 17, i = timeIndex; i < availableTimes.size() && set.size() < n; i++) {
			iterationTime = TimesData.parseDate(availableTimes.get(i));
			boolean isTopOfTheHour = DateUtil.minuteOf(iterationTime.getTime()) == 0;

			if (isTopOfTheHour) {

				// Three whole hours after the last added moment: after 18:00, the entry 21:00 is
				// added.
				if (TimeUnit.MILLISECONDS.toHours(iterationTime.getTime() - prevTime) == 3) {
					time = new TimeMoment(iterationTime.getTime());
					time.product = product;
					set.add(time);
					prevTime = iterationTime.getTime();
				} else if (TimeUnit.MILLISECONDS.toHours(iterationTime.getTime() - prevTime) > 3) {
					// Runs when the gap is four hours or more, and inserts the previous
					// top-of-hour entry first. For a last moment of 13:00 followed by 15:00 and
					// 18:00, 15:00 is skipped (2 h), then 18:00 (5 h) adds both 15:00 and 18:00.
					time = new TimeMoment(prevEvenHalfTime);
					time.product = product;
					set.add(time);
					time = new TimeMoment(iterationTime.getTime());
					time.product = product;
					set.add(time);
					prevTime = iterationTime.getTime();
				}
				prevEvenHalfTime = iterationTime.getTime();
			}

		}

		return set;
	}
}
