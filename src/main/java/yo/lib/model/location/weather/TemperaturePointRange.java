/*
 * Tracks the lowest and highest values seen in a series of timed samples. Each bound is a
 * TimePoint that also records when it was reached, and both times can be shifted by a number of
 * hours.
 */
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
	 * NaN values are skipped. A missing bound is created as its own new TimePoint, so bounds built
	 * here are separate objects. Strict comparison means a tie keeps the time already stored.
	 * Example: on an empty range, expand2(t1, 5) then expand2(t2, 3) leaves min=(t2, 3) and
	 * max=(t1, 5).
	 */
	public final void expand2(long time, float value) {
		if (Float.isNaN(value)) {
			return;
		}
		TimePoint min = this.min;
		if (min != null) {
			if (value < min.value) {
				min.time = time;
				min.value = value;
			}
		} else {
			this.min = new TimePoint(time, value);
		}
		TimePoint max = this.max;
		if (max != null) {
			if (value > max.value) {
				max.time = time;
				max.value = value;
			}
		} else {
			this.max = new TimePoint(time, value);
		}
	}

	public final void toLocalTime(float hours) {
		TimePoint min = this.min;
		if (min != null) {
			min.time = DateUtil.addHours(min.time, hours);
		}
		// min and max may share one time point; shift it only once
		if (this.max != min) {
			TimePoint max = this.max;
			if (max != null) {
				max.time = DateUtil.addHours(max.time, hours);
			}
		}
	}

	@Override
	public String toString() {
		return "min...\n" + this.min + "\nmax....\n" + this.max;
	}
}
