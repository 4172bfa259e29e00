/*
 * Static text helpers for times: fractional hours as h:mm or with localized unit labels, relative
 * "ago" text built from seconds, zero padding, GMT offset labels, and parsing of signed h:mm
 * offsets. It also picks a 12- or 24-hour TimeFormat from the Android system setting. It stores
 * hourFormat, a minute offset that DateUtil.currentTime adds to the clock; this offset reads as 0
 * while disabled is true. Unit labels and phrases come from Strings.get and Strings.format.
 */
package rs.lib.time;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.util.FloatFormat;

public class TimeText {
	/**
	 * Groups hold the year, month and day, an optional T hour:minute with optional seconds, and an
	 * optional Z or a signed hour offset with optional minutes.
	 */
	public static final Pattern DATE_TIME_PATTERN = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
    public static final Pattern DATE_PATTERN = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)", Pattern.CASE_INSENSITIVE);
    /**
     * An optional minus, optional spaces, then h:mm with optional seconds. The seconds group is
     * never read by parseHoursMinutes.
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
	public static long referenceMillis = 1356998400891l;
    
    public static boolean disabled = false;

    /**
     * For example, 1.75 gives hours 1 and minutes round(0.75 × 60) = 45, so "1:45". For negative
     * values the hours are taken from the absolute value so they round toward zero.
     */
    static public String formatHoursMinutes (float value) {
        if (Float.isNaN(value)) {
            return null;
        }
        int hours = (int)Math.floor(value);
        int minutes = Math.round(FloatFormat.fractionalPart(value) * 60);
        if (value < 0) {
            hours = -(int)Math.floor(-value);
        }
        return hours + ":" + padTwoDigits(Math.abs(minutes));
    }

    /**
     * The hour part is omitted when it is zero. For example, 0.5 gives "30" plus the minute label,
     * and 2.25 gives 2 hours and 15 minutes.
     */
    static public String formatHoursMinutesText (float hoursAndMinutes) {
        if (Float.isNaN(hoursAndMinutes)) {
            return null;
        }
        int hours = (int)Math.floor(hoursAndMinutes);
        if (hoursAndMinutes < 0) {
        	hours = -(int)Math.floor(-hoursAndMinutes);
        }
        String value = new String();
        if (hours != 0) {
        	value += hours + " " + Strings.get("id_short_hour") + " ";
        }
        int minutes = Math.round(FloatFormat.fractionalPart(hoursAndMinutes) * 60);
        value += Math.abs(minutes) + " " + Strings.get("id_short_minute");
        return value;
    }

    /**
     * The value is passed on as seconds, with seconds output turned off.
     */
    static public String formatRelative (float hoursAndMinutes) {

        return formatAgo(hoursAndMinutes, false);
    }

    /**
     * For example, 5,400 s gives 90 minutes and 1 hour, producing 1 hour and "30" minutes wrapped
     * in the "{0} ago" phrase. Once the count reaches a whole day, the day text is returned
     * without the "+" or the wrapper.
     */
    static public String formatAgo (float secondsAgo, boolean withSeconds) {
        if (Float.isNaN(secondsAgo)) {
            return null;
        }
        boolean future = false;
        if (secondsAgo < 0) {
            secondsAgo = -secondsAgo;
            future = true;
        }
        int minutesAgo = (int)Math.floor(secondsAgo / 60);
        int hoursAgo = (int)Math.floor(minutesAgo / 60);
        int daysAgo = (int)Math.floor(hoursAgo / 24);
        if (daysAgo > 0) {
        	if (daysAgo == 1) {
        		return 1 + " " + Strings.get("day ago");
        	}
        	return daysAgo + " " + Strings.get("days ago");
        }

        String result = "";
        if (future) {
            result += "+";
        }
        // An input of zero, including negative zero, gets no "+" prefix.
        if (secondsAgo == 0) {
        	result = "";
        }
        if (hoursAgo != 0) {
            result += hoursAgo + " " + Strings.get("id_short_hour") + " ";
        }
        minutesAgo = minutesAgo % 60;
        // Minutes are padded to two digits only when an hour part precedes them.
        result += ((hoursAgo != 0) ? padTwoDigits(minutesAgo) : minutesAgo) + " " + Strings.get("id_short_minute");

        if (withSeconds) {
            // Fractional seconds are truncated by the int cast.
            int seconds = (int)(secondsAgo % 60);
            result += " " + padTwoDigits(seconds) + Strings.get("id_short_second");
        }
        return Strings.format("{0} ago", result);
    }
    
    static public String formatDateParts (String year, String month, String date, String language) {
    	String value;
    	// Japanese puts month, date and 日 first, then the year; other languages use
    	// space-separated year, month and date.
    	if ("ja".equals(language)) {
    		value = month + date + "日";
    		value += " " + year;
    	} else {
    		value = year + " " + month + " " + date;
    	}
    	return value;
    }
    
    static public String padTwoDigits(int unit) {
        String value = Integer.toString(unit);
        // Only one-character results are padded: 5 becomes "05", while -5 and 123 are unchanged.
        if (value.length() == 1) {
            value = "0" + value;
        }
        return value;
    }

    /**
     * Supports text formats
     * -00:00:00
     * -00:00
     */
	public static float parseHoursMinutes(String strOffset) {
		// Null or non-matching text yields NaN.
		if (strOffset == null) {
			return Float.NaN;
		}
		Matcher m = OFFSET_PATTERN.matcher(strOffset);
		if (!m.matches()) {
			return Float.NaN;
		}
		int h = Integer.parseInt(m.group(2));
		int mins = Integer.parseInt(m.group(3));
		// For example, "-05:30" gives 5 + 30/60 = 5.5, and the minus sign makes it -5.5.
		int sign = (m.group(1) == null || m.group(1).length() == 0) ? 1 : -1;
		float offset = h + mins / 60f;
		offset *= sign;

		return offset;
	}
	
	/**
	 * Days before the first of a 1-based month, computed as 30 per month plus a correction. March
	 * gives 60 − 1 = 59, or 60 when the year is divisible by 4, which is the only leap test
	 * applied. December in a common year gives 330 + 4 = 334.
	 */
	public static long dayOfYearOffset(int month, int year) {
		long daysOffset = (month > 1) ? 1 : 0;
		if (month > 2) {
			long february = (year % 4 == 0) ? 1 : 2;
			daysOffset = daysOffset - february;
			if (month > 3) {
				daysOffset = daysOffset + 1;
				if (month > 5) {
					daysOffset = daysOffset + 1;
					if (month > 7) {
						daysOffset = daysOffset + 1;
						if (month > 8) {
							daysOffset = daysOffset + 1;
							if (month > 10) {
								daysOffset++;
							}
						}
					}
				}
			}
		}

		return 30 * (month - 1) + daysOffset;
	}
    
    /**
     * Reduces the offset modulo 24 while keeping its sign, then prints hours and minutes as two
     * digits each. For example, 5.5 gives "GMT+0530" and -3.75 gives "GMT-0345".
     */
    public static String formatGmtOffset (float value) {
        float offset = value;
        offset = offset % 24;
        int h = (int)Math.floor(Math.abs(offset));
        float hFraction = Math.abs(offset) - h;
        int min = (int)Math.floor(hFraction * 60);
        StringBuilder builder = new StringBuilder();
        builder.append("GMT");
        if (offset >= 0) {
        	builder.append("+");
        } else {
        	builder.append("-");
        }
        int digit = h / 10;
        if (digit == 0) {
        	builder.append("0");
        }
        builder.append(Math.abs(h));
        digit = min / 10;
        if (digit == 0) {
        	builder.append("0");
        }
        builder.append(min);
        
        String text = builder.toString();
        return text;
    }
    
    public static TimeFormat getTimeFormat(Context actContext) {
    	String formatStr = TimeFormat.PATTERN_12H;
    	// The 24-hour system setting selects "H:mm:ss"; otherwise PATTERN_12H is used.
    	if (DateFormat.is24HourFormat(SystemContext.getInstance().getContext())) {
    		formatStr = "H:mm:ss";
    	}
    	
    	return TimeFormat.parseFormat(formatStr);
    }
    
    /**
     * Minutes that DateUtil.currentTime adds to the system clock.
     */
    private static int hourFormat = 0;

    public static void setHourFormat (int value) {
        if (hourFormat == value)
            return;
        hourFormat = value;
    }
    
    public static int getHourFormat () {
        // disabled forces 0 without changing the stored value.
        if (disabled) {
            return 0;
        }
        return hourFormat;
    }

    /**
     * A range that crosses midnight is unwrapped by adding 24. With start 22 and end 2, the end
     * becomes 26; hour 1 becomes 25 and lies inside, while hour 12 becomes 36 and lies outside.
     * Both bounds are exclusive.
     */
    static public boolean isBetweenHours (float hour, float start, float end) {
        if (end < start) {
            end += 24;
            if (hour < start) {
                hour += 24;
            }
        }
        return hour > start && hour < end;
    }
}
