package yo.lib.model.location.weather;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.time.DateUtil;
import rs.lib.time.TimePoint;

public final class TemperaturePointRange {
	public TimePoint max;
	public TimePoint min;

	public TemperaturePointRange(TimePoint min, TimePoint max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Widens the range to include value at time; NaN is ignored, and a missing bound is created
	 * from the first value.
	 */
	public final void expand2(long time, float value) {
		if (Float.isNaN(value)) {
			return;
		}
		TimePoint timePoint = this.min;
		if (timePoint != null) {
			// Strict comparison keeps the earliest time when equal values repeat.
			if (value < timePoint.value) {
				timePoint.time = time;
				timePoint.value = value;
			}
		} else {
			this.min = new TimePoint(time, value);
		}
		TimePoint timePoint2 = this.max;
		if (timePoint2 != null) {
			if (value > timePoint2.value) {
				timePoint2.time = time;
				timePoint2.value = value;
			}
		} else {
			this.max = new TimePoint(time, value);
		}
	}

	/**
	 * Shifts both bound times by hours, e.g. 5.5 moves them five and a half hours later.
	 */
	public final void toLocalTime(float hours) {
		TimePoint timePoint = this.min;
		if (timePoint != null) {
			timePoint.time = DateUtil.addHours(timePoint.time, hours);
		}
		TimePoint timePoint2 = this.min;
		Long valueOf = timePoint2 != null ? Long.valueOf(timePoint2.time) : null;
		TimePoint timePoint3 = this.max;
		// min and max may share one time point; shift it only once
		if (timePoint3 != timePoint2) {
			TimePoint timePoint4 = this.max;
			if (timePoint4 != null) {
				timePoint4.time = DateUtil.addHours(timePoint4.time, hours);
			}
		}
	}

	@Override
	public String toString() {
		return "min...\n" + this.min + "\nmax....\n" + this.max;
	}
}
