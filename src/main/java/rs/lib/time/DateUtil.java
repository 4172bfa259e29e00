/*
 * Static helpers for millisecond timestamps in which 0 means "no time": reading the current time,
 * shifting by hour offsets, splitting times into day, hour and minute numbers by integer division,
 * and reading or composing calendar fields. The current time can be pinned with setFixedTime,
 * which also notifies listeners on timeChangeDispatcher. Calendar work goes through one
 * MillisCalendar per thread, held in a ThreadLocal and created on first use. Each field call sets
 * the millis on that calendar and then reads from it, so every call overwrites the thread's
 * calendar state. When given the invalid time, the arithmetic methods differ: some pass 0 through,
 * some return NaN or 0, and others throw IllegalStateException.
 */
package rs.lib.time;

import java.util.Calendar;

import rs.lib.util3.Logger;
import rs.lib.util3.Platform;
import rs.lib.event.Event;
import rs.lib.signal.Signal;
import rs.lib.core.time.MillisCalendar;

public final class DateUtil {
    /**
     * Sentinel for a missing time. Any timestamp equal to 0 is treated as invalid, so the epoch
     * instant itself cannot be represented.
     */
    static public final long INVALID_TIME = 0;
    public static final DateUtil INSTANCE = new DateUtil();
    /**
     * Per-thread calendars, filled lazily by the private getters below. Each thread mutates only
     * its own instance.
     */
    private static final ThreadLocal<MillisCalendar> localCalendar = new ThreadLocal<MillisCalendar>();
    private static final ThreadLocal<MillisCalendar> gmtCalendar = new ThreadLocal<MillisCalendar>();
    /**
     * While this is nonzero, currentTime returns it instead of reading the system clock.
     */
    private static long fixedTime = INVALID_TIME;
    /**
     * Receives a null event each time setFixedTime runs, even when the value is unchanged.
     */
    public static Signal<Event> timeChangeDispatcher = new Signal<>();

    private DateUtil() {
    }
    
    /**
     * Example: an hour format of 120 minutes adds 7,200,000 ms to the system clock. getHourFormat
     * reports 0 while TimeText.disabled is set.
     */
    static public final long currentTime() {
        if (fixedTime == INVALID_TIME) {
            // the offset is given in minutes
            return System.currentTimeMillis() + TimeText.getHourFormat() * 60000L;
        }
        return fixedTime;
    }

    /**
     * A NaN hours value reaches the calendar-offset branch of addHours instead of plain
     * arithmetic.
     */
    static public final long nowPlusHours (float hours) {
        return DateUtil.addHours(DateUtil.currentTime(), hours);
    }

    /**
     * Converts the zone plus DST offset from milliseconds to hours before handing it to addHours.
     * For example, 7,200,000 ms becomes 2.0 hours and is multiplied back to milliseconds there.
     */
    static public final long currentLocalTime() {
        MillisCalendar gmtCalendar = INSTANCE.getGmtCalendar();
        long offset = gmtCalendar.getField(Calendar.ZONE_OFFSET) + gmtCalendar.getField(Calendar.DST_OFFSET);

        return nowPlusHours(((float)offset) / 1000.0F / 60 / 60);
    }

    /**
     * The offset is in hours, so 1.5 adds 5,400,000 ms. A result below one day (86,400,000 ms) is
     * logged but still returned. A NaN offset falls back to the thread calendar's zone plus DST
     * offset in milliseconds.
     */
    static public final long addHours (long gmt, float offset) {
        if(!(gmt != INVALID_TIME)) {
            throw new IllegalStateException("gmt is NaN".toString());
        } else if(!Float.isNaN(offset)) {

            long result = gmt + (long)(offset * 3600000L);
            if(result < 86400000L)Logger.error("tims < day");
            return result;
        } else {
            MillisCalendar calendar = INSTANCE.getGmtCalendar();
            return gmt + (long)(calendar.getField(Calendar.ZONE_OFFSET) + calendar.getField(Calendar.DST_OFFSET));
        }
    }

    /**
     * Inverse of addHours, but with no small-result logging. A NaN offset again uses the
     * calendar's zone plus DST offset.
     */
    static public final long subtractHours (long localTime, float offset) {
        if(!(localTime != INVALID_TIME)) {
            throw new IllegalStateException("localTime is NaN".toString());
        } else {
            long offsetMillis;
            if(Float.isNaN(offset)) {
                MillisCalendar calendar = INSTANCE.getGmtCalendar();
                offsetMillis = (long)(calendar.getField(Calendar.ZONE_OFFSET) + calendar.getField(Calendar.DST_OFFSET));
            } else {
                offsetMillis = (long)(offset * 3600000);
            }

            return localTime - offsetMillis;
        }
    }

    /**
     * Floors to the UTC day boundary, then adds the hour as milliseconds. For example, hour 6.5
     * adds 23,400,000 ms.
     */
    static public final long dateAtHour (long ldate, float hour) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("date is NaN".toString());
        } else {
            return dayStart(ldate) + (long)(3600000L * hour);
        }
    }

    /**
     * Dropping the millisecond digits before the day remainder means, for example, 90,061,500
     * becomes 90,061,000, then 3,661,000 within the day, which is about 1.017 hours.
     */
    static public final float hoursOfDay(long ldate) {
        if(ldate == INVALID_TIME) {
            return Float.NaN;
        } else {
            return (float)(ldate/1000*1000 % 86400000L) / 3600000;
        }
    }

    /**
     * Same truncation, but the remainder is taken within the hour, giving minutes from 0 up to
     * under 60 for non-negative times.
     */
    static public final float minutesOfHour(long ldate) {
        if(ldate == DateUtil.INVALID_TIME) {
            return Float.NaN;
        } else {
            return (float)(ldate/1000*1000 % 3600000) / 60000;
        }
    }

    /**
     * Milliseconds are kept here, so 61,500 ms into an hour gives 1.5 seconds.
     */
    static public final float secondsOfMinute(long ldate) {
        if(ldate == INVALID_TIME) {
            return Float.NaN;
        } else {
            return (float)(ldate % 3600000L % 60000L) / 1000;
        }
    }

    static public final long dayStart (long datetime) {
        return datetime == INVALID_TIME?datetime:floorToDay(datetime);
    }

    /**
     * Floors to a whole minute. For example, 125,000 is minute 2, so the result is 120,000.
     */
    static public final long minuteStart(long datetime) {
        return datetime == DateUtil.INVALID_TIME?datetime:minuteNumber(datetime) * 60000L;
    }

    /**
     * The long division already truncates before Math.floor runs, so the result is the quotient
     * times the day length: 90,000,000 gives 1 and returns 86,400,000. Any time inside the first
     * day yields 0, which is logged.
     */
    static public final long floorToDay(long datetime) {
        if(datetime == INVALID_TIME) {
            return datetime;
        } else {
            long l = (long)((double)86400000L * Math.floor(datetime / 86400000L));
            if(l == 0L)Logger.error("l is 0");

            return l;
        }
    }

    /**
     * Difference of UTC day numbers. For example, times 100,000,000 (day 1) and 10,000,000 (day 0)
     * give 1.
     */
    static public final long dayDifference (long d1, long d2) {
        return dayNumber(d1) - dayNumber(d2);
    }

    /**
     * Returns -1, 0 or 1 by comparing local year (only when useYear is set), then month, then day
     * of month. Without useYear, the same month and day in different years compare equal. If
     * either date is invalid, the result is 0 only when both are invalid, and 1 otherwise.
     */
    static public final int compareDates(long date1, long date2, boolean useYear) {
        if(date1 == INVALID_TIME || date2 == INVALID_TIME) {
            return date1 != date2?1:0;
        } else {
            int dy;
            if(useYear) {
                dy = compareInts(yearOf(date1), yearOf(date2));
                if(dy != 0) return dy;
            }

            dy = compareInts(monthOf(date1), monthOf(date2));
            if(dy != 0) return dy;
            dy = compareInts(dayOfMonth(date1), dayOfMonth(date2));
            return dy == 0?0:dy;
        }
    }

    /**
     * The invalid time maps to day 0, the same as any time within the first day.
     */
    static public final long dayNumber(long ldate) {
        return ldate == INVALID_TIME?0L:(long)Math.floor(ldate / 86400000L);
    }

    static public final long hourNumber(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            return (long)Math.floor(ldate / 3600000L);
        }
    }

    static public final long minuteNumber(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            return (long)Math.floor(ldate / 60000L);
        }
    }

    /**
     * Each field getter below follows the same pattern: it throws on the invalid time, points the
     * thread calendar at the instant and reads one field.
     */
    static public final int yearOf(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.YEAR);
        }
    }

    /**
     * dateFromFields subtracts one when it sets MONTH, so this value is one less than the month
     * passed to that method.
     */
    static public final int monthOf(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.MONTH);
        }
    }

    static public final int dayOfMonth(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.DAY_OF_MONTH);
        }
    }

    static public final int dayOfWeek(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.DAY_OF_WEEK);
        }
    }

    static public final int hourOf(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.HOUR_OF_DAY);
        }
    }

    static public final int minuteOf(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.MINUTE);
        }
    }

    static public final int secondOf(long ldate) {
        if(!(ldate != INVALID_TIME)) {
            throw new IllegalStateException("ldate is NaN".toString());
        } else {
            MillisCalendar calendar = INSTANCE.getLocalCalendar();
            calendar.setMillis(ldate);
            return calendar.getField(Calendar.SECOND);
        }
    }

    /**
     * Plain truncating division, with the invalid time mapped to 0.
     */
    static public final long daysSinceEpoch(long datetime) {
        return datetime == INVALID_TIME?0L:datetime / 86400000L;
    }

    /**
     * The month argument is 1-based and converted on entry. Milliseconds are cleared, so equal
     * field inputs give equal results. This overwrites whatever instant the thread calendar held.
     */
    static public final long dateFromFields (int year, int month, int date, int hour, int minute, int second) {
        MillisCalendar localCalendar = INSTANCE.getLocalCalendar();
        localCalendar.setField(Calendar.YEAR, year);
        localCalendar.setField(Calendar.MONTH, month - 1);
        localCalendar.setField(Calendar.DAY_OF_MONTH, date);
        localCalendar.setField(Calendar.HOUR_OF_DAY, hour);
        localCalendar.setField(Calendar.MINUTE, minute);
        localCalendar.setField(Calendar.SECOND, second);
        localCalendar.setField(Calendar.MILLISECOND, 0);
        return localCalendar.getMillis();
    }

    /**
     * Same as the six-field form with the time fixed at midnight.
     */
    static public final long dateFromFields(int year, int month, int dayOfMonth) {
        MillisCalendar localCalendar = INSTANCE.getLocalCalendar();
        localCalendar.setField(Calendar.YEAR, year);
        localCalendar.setField(Calendar.MONTH, month - 1);
        localCalendar.setField(Calendar.DAY_OF_MONTH, dayOfMonth);
        localCalendar.setField(Calendar.HOUR_OF_DAY, 0);
        localCalendar.setField(Calendar.MINUTE, 0);
        localCalendar.setField(Calendar.SECOND, 0);
        localCalendar.setField(Calendar.MILLISECOND, 0);
        return localCalendar.getMillis();
    }

    static public final boolean hasFormattedText (TimeFormat timeFormat, long date) {

        // An empty AM/PM marker means a 24-hour format.
        return !"".equals(timeFormat.getAmPm(date));
    }

    static public final String toDateString(long datetime) {
        return formatDate(datetime);
    }

    /**
     * Null, empty or unparsable text yields INVALID_TIME. The date-only parser is used here;
     * parseDateAlt below uses the date-time parser.
     */
    static public final long parseDate(String dateString) {
        if(!"".equals(dateString) && dateString != null) {
            MillisCalendar c = IsoDates.parseDate(DateUtil.INSTANCE.getLocalCalendar(), dateString);
            return c != null?c.getMillis():DateUtil.INVALID_TIME;
        } else {
            return DateUtil.INVALID_TIME;
        }
    }

    static public final long parseDateAlt(String dateString) {
        if(!"".equals(dateString) && dateString != null) {
            MillisCalendar c = IsoDates.parseDateTime(DateUtil.INSTANCE.getLocalCalendar(), dateString);
            return c != null?c.getMillis():DateUtil.INVALID_TIME;
        } else {
            return DateUtil.INVALID_TIME;
        }
    }

    /**
     * Returns null for the invalid time. Otherwise formats through the thread calendar with
     * IsoDates.formatDateTime.
     */
    static public final String formatDate (long ldate) {
        if(ldate == INVALID_TIME) {
            return null;
        } else {
            MillisCalendar localCalendar = INSTANCE.getLocalCalendar();
            localCalendar.setMillis(ldate);
            return IsoDates.formatDateTime(localCalendar);
        }
    }

    static public final String formatTime (long ldate) {
        if(ldate == INVALID_TIME) {
            return null;
        } else {
            MillisCalendar localCalendar = INSTANCE.getLocalCalendar();
            localCalendar.setMillis(ldate);
            return IsoDates.formatDate(localCalendar);
        }
    }

    /**
     * Produces zero-padded fields read by three separate calendar calls; for example, 9:05:07
     * gives "09:05:07".
     */
    static public final String formatClock (long ldate) {
        return ldate == INVALID_TIME?null:TimeText.padTwoDigits(hourOf(ldate)) + ":" + TimeText.padTwoDigits(minuteOf(ldate)) + ":" + TimeText.padTwoDigits(secondOf(ldate));
    }

    /**
     * Passing INVALID_TIME returns currentTime to the live clock.
     */
    static public final void setFixedTime (long value) {
        fixedTime = value;
        timeChangeDispatcher.dispatch(null);
    }

    static public final boolean isInvalid(long date) {
        return date == INVALID_TIME;
    }
    
    private MillisCalendar getLocalCalendar() {
        MillisCalendar value = localCalendar.get();
        if (value == null) {
            value = Platform.getGmtCalendar();
            localCalendar.set(value);
        }
        return value;
    }

    private MillisCalendar getGmtCalendar() {
        MillisCalendar value = gmtCalendar.get();
        if (value == null) {
            value = Platform.getLocalCalendar();
            gmtCalendar.set(value);
        }
        return value;
    }
    
    /**
     * Sign-style comparison of two ints, returning -1, 0 or 1.
     */
    private static final int compareInts(int a, int b) {
        return a < b?-1:(a > b?1:0);
    }
}
