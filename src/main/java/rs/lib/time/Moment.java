/*
 * Holds one instant that either follows the clock (live, read through DateUtil.currentTime) or
 * keeps a fixed GMT millisecond value, plus a time zone offset in fractional hours from which
 * local times are derived. Setters mark the moment invalid, and validate() turns that into one
 * null dispatch on eventDispatcher, so listeners hear about a batch of changes once. goLive,
 * setLocalTimeMs, setLocalRealHour and assign call validate themselves; setGmt, setLocalMillis,
 * setTimeZone, setLocalLock and setLocalDay leave it to the caller. Times earlier than 365 days
 * after the epoch are reported to Crashlytics.
 */
package rs.lib.time;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.signal.Signal;
import rs.lib.util.Utils;

public class Moment {
	/**
	 * When true, getGmt ignores the stored gmt and reads the current time; setGmt, setLocalMillis
	 * and setLocalRealHour clear it.
	 */
	private boolean live = true;
	private long gmt = 0;
	/**
	 * Last local time computed by getLocalTime or set by setLocalDay; setTimeZone reuses it when a
	 * day part is set.
	 */
	private long localTime = 0;
	/**
	 * Offset from GMT in hours, possibly fractional, e.g. 5.5 adds 19800000 ms.
	 */
	private float timeZone = 0f;
	private String dayPart = null;
	/**
	 * When set on a non-live moment, a time zone change shifts gmt so the local time stays the
	 * same.
	 */
	private boolean localLock = false;
    /**
     * False after a change not yet announced; validate() sets it back and dispatches.
     */
    private boolean valid = true;
    private long dayStart = 0;
    /**
     * Wall-clock millis after which the cached dayStart is recomputed; it starts at 0, so the
     * first getDayStart call computes it.
     */
    private float cacheExpiry;
    public Signal eventDispatcher;

	public Moment() {
        this(0);
	}

	public Moment(long gmt) {
		this.gmt = gmt;
        eventDispatcher = new Signal();
	}

	/**
	 * Returns without invalidating when already live, so no event is sent then.
	 */
	public void goLive() {
		if (live) return;
		live = true;
		dayPart = null;
        invalidate();
        validate();
	}

	public boolean isLive() {
		return live;
	}

	public void setTimeZone(float timeZone) {
		if (Float.isNaN(timeZone)) {
			DebugLog.logSevere("Moment.set-timeZone(), v="+timeZone);
			return;
		}
		if (this.timeZone == timeZone) return;
        resetDayStart();
		// Keeps the local time fixed: going from zone 2 to 3 adds (2 - 3) * 3600000 = -3600000 to
		// gmt, and the new offset adds that hour back.
		if (localLock && !live) {
			gmt += (long) ((this.timeZone - timeZone) * 60 * 60000);
		}
		this.timeZone = timeZone;
		// With a day part set, re-derives gmt from the cached local time under the new zone.
		if (dayPart != null) setLocalMillis(localTime);
	}

	public float getTimeZone() {
		return timeZone;
	}

	public void setLocalLock(boolean value) {
		if (localLock == value)	return;
        invalidate();
		localLock = value;
	}

	public boolean getLocalLock() {
		return localLock;
	}

	public void setGmt(long gmt) {
		// 31536000000 ms is 365 days after the epoch; anything earlier is logged and ignored,
		// leaving the moment unchanged.
		if (gmt == 0 || gmt < 31536000000L) {
            Crashlytics.setLong("gmt", gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }
        live = false;
        dayPart = null;
		// Leaving live mode and clearing the day part happen before this check, so setting the
		// same gmt still pins the moment without invalidating it.
		if (this.gmt == gmt) return;
		this.gmt = gmt;
        invalidate();
	}

	public long getGmt() {
        boolean myIsLive = this.live;
		if (myIsLive) {
            long gmt = DateUtil.currentTime();
            if (gmt == 0) Crashlytics.logException(new IllegalStateException("gmt is NaN"));
            return gmt;
		}
        if (this.gmt == 0) {
            Crashlytics.setBool("myIsLive", myIsLive);
            Crashlytics.logException(new IllegalStateException("myGmt is NaN"));
        }
		return this.gmt;
	}

    public long getCurrentGmt() {
        return getGmt();
    }

	public void setLocalTime(long millis) {
		setLocalTimeMs(millis);
	}

    public void setLocalTimeMs(long value) {
        // Values under one day (86400000 ms) are only logged; the time is still applied.
        if (value < 24*60*60*1000) {
            Crashlytics.setLong("localTimeMs", value);
            Crashlytics.logException(new IllegalStateException("localTimeMs less than a day"));
        }
        setLocalMillis(value);
        dayPart = null;
        validate();
    }

	public long getLocalTimeMs() {
		// Unlike getLocalTime, this follows the clock when live.
		return getCurrentGmt() + (long) (timeZone * 3600000f);
	}

	public void setLocalMillis(long value) {
		live = false;
		// Converts local to GMT by the zone offset and pins the moment; it neither clears the day
		// part nor validates.
		long gmt = DateUtil.subtractHours(value, timeZone);
        if (gmt == 0) Crashlytics.logException(new IllegalStateException("gmt is NaN"));
		if (this.gmt == gmt) {
			return;
		}
		this.gmt = gmt;
        invalidate();
	}

	public long getLocalNow() {
		return DateUtil.addHours(getGmt(), timeZone);
	}

	public long getLocalTime() {
		// Uses the stored gmt even when live, and caches the result in localTime.
		localTime = gmt + (long) (timeZone * 3600000f);
		return localTime;
	}

	public long getCurrentLocalTime() {
		if (live)
			return getLocalNow();
		return getLocalTime();
	}

	public long getLocalDayStart() {
        long t = getLocalNow();
        if (t < 31536000000L) {
            Crashlytics.setString("t", t+"");
            Crashlytics.logException(new IllegalStateException("t < year"));
        }
        return DateUtil.dayStart(t);
	}

	public void setLocalDate(long value) {
		// Keeps the time of day and swaps in the day of value: a local time of 90000000 gives time
		// 3600000, and value 172800005 becomes 172800000 + 3600000.
		long time = getCurrentLocalTime() % 86400000L;
		value = (value / 86400000L) * 86400000L + time;
		setLocalMillis(value);
	}

	public void setLocalDay(long localDateMs) {
		// Pins the day at 54000000 ms (15 hours) after DateUtil.floorToDay of the given time.
		long noon = DateUtil.floorToDay(localDateMs) + 54000000L;
		// Skips the update when the moment already holds this same pinned day instant, so repeats
		// do not invalidate.
		if (live || !Utils.areEqual(dayPart, "day") || localTime != noon) {
			localTime = noon;
			setLocalMillis(localTime);
			dayPart = "day";
            invalidate();
		}
	}

	public String getDayPart() {
		return dayPart;
	}
	
	public void setLocalRealHour(float hour) {
		if (live) {
			gmt = DateUtil.currentTime();
		}
		// Starts from the local day (of the clock when live) and adds the hour: 6.5 gives 23400000
		// ms, and 24 or more is clamped to 86399999, the last millisecond of that day.
		long day = DateUtil.dayStart(DateUtil.addHours(gmt, timeZone));
		long offset = (long)Math.floor(hour * 3600000f);
		if (offset >= 86400000L) offset = 86399999L;
		day += offset;
		gmt = DateUtil.subtractHours(day, timeZone);
        if (gmt == 0 || gmt < 31536000000L) {
            Crashlytics.setLong("gmt", gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
            return;
        }
		live = false;
		dayPart = null;
        invalidate();
        validate();
	}
	
	public float getLocalRealHour() {
		long time = getCurrentLocalTime() % 86400000L;
		return time / 3600000f; 
	}

	public void assign(Moment moment) {
		if (moment == null) {
			DebugLog.logSevere("Moment.assign(), moment missing");
			return;
		}
		// Returns early on an equal moment with the same day part and local lock, so its
		// listeners are not notified.
		if (equals(moment) && Utils.areEqual(dayPart, moment.dayPart) && localLock == moment.localLock) return;
		gmt = moment.gmt;
        // Unlike setGmt, a suspicious value is only logged here and is still copied.
        if (!moment.live && (gmt == 0 || gmt < 31536000000L)) {
            Crashlytics.setLong("gmt", gmt);
            Crashlytics.logException(new IllegalStateException("gmt is unexpected, skipped"));
        }
		localTime = moment.localTime;
		live = moment.live;
		dayPart = moment.dayPart;
		timeZone = moment.timeZone;
		localLock = moment.localLock;
        // Forcing invalid makes validate dispatch, so every assign that passes the check above
        // notifies listeners.
        valid = false;
        validate();
	}

	@Override
	public boolean equals(Object o) {
        Moment other = (Moment)o;
		if (live != other.live) return false;
		// Two live moments are equal whenever their zones match, whatever their stored gmt.
		if (live && timeZone == other.timeZone) {
			return true;
		}
		if (gmt != other.gmt) return false;
		return timeZone == other.timeZone;
	}

    /**
     * Returns true only when it dispatched, that is when a change had invalidated the moment since
     * the last call.
     */
    public boolean validate() {
        if (valid) return false;
        valid = true;
        eventDispatcher.dispatch(null);
        return true;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (isLive()) {
            b.append("live\n");
        }
        b.append("gmt=" + DateUtil.formatDate(getGmt()) + "\n");
        b.append("local=" + DateUtil.formatDate(getLocalNow()) + "\n");
        b.append("timeZone=" + getTimeZone() + "\n");
        if (getLocalLock()) {
            b.append("localLock\n");
        }
        b.append("dayPart=" + dayPart + "\n");
        return b.toString();
    }

    public boolean isAtDayStart() {
        // Compares the moment's local day with the day of DateUtil.nowPlusHours for the zone; a
        // zero difference means the same day.
        long tomorrowDayStart = DateUtil.nowPlusHours(getTimeZone());
        long startDayDiff = DateUtil.dayDifference(getCurrentLocalTime(), tomorrowDayStart);
        return startDayDiff == 0;
    }

    public boolean isAtNextDayStart() {
        // Same test against one day later, so true when the moment falls on the following local
        // day.
        long tomorrowDayStart = DateUtil.nowPlusHours(getTimeZone()) + 86400000L;
        long startDayDiff = DateUtil.dayDifference(getCurrentLocalTime(), tomorrowDayStart);
        return startDayDiff == 0;
    }

    private void invalidate() {
        valid = false;
    }

    public void resetDayStart() {
        invalidate();
        dayStart = 0;
    }

    public boolean isAtCachedDayStart() {
        long startDayDiff = DateUtil.dayDifference(getCurrentLocalTime(), getDayStart());
        return startDayDiff == 0;
    }

    public long getDayStart() {
        // Drops the cached day start once the wall clock passes the expiry set below.
        if (!Float.isNaN(cacheExpiry) && cacheExpiry <= System.currentTimeMillis()) {
            dayStart = 0;
        }
        if (dayStart == 0) {
            dayStart = DateUtil.nowPlusHours(timeZone);
            // Milliseconds left until the next local midnight: at local 22:00 that is 86400000 -
            // 79200000 = 7200000, so the cache expires as the local day changes.
            long millisToDayStart = 86400000L - dayStart % 86400000L;
            cacheExpiry = System.currentTimeMillis() + millisToDayStart;
            dayStart = DateUtil.dayStart(dayStart);
        }
        return dayStart;
    }
}
