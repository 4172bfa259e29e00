/*
 * Holds hour, minute and second pattern strings plus a separator, and turns a millisecond time
 * into clock text. Fields come from integer division and modulo with no calendar or time zone, so
 * the time passed in must already be shifted to the wanted zone. An hour pattern of H or HH means
 * 24-hour output; anything else means 12-hour output with an am/pm marker. The sample flag swaps
 * in fixed values (hour 23 or 12, minute and second 58, marker "am"). parseFormat builds an
 * instance from a pattern string such as "h:mm:ss".
 */
package rs.lib.time;

import rs.lib.DebugLog;

public class TimeFormat {
	
	public static String PATTERN_12H = "h:mm:ss";
	public static String PATTERN_24H = "H:mm:ss";

    /**
     * 7:00
     * or
     * 7 am
     */
    public String formatHms (long time) {
        // For example, a time at 19:xx gives "19:00" in 24-hour mode and "7 pm" in 12-hour mode.
        String value = formatHourField(time, false);
        if (isTwentyFourHour()) {
            value += ':' + "00";
        } else {
            String amPm = getAmPmMarker(time, false);
            if (!"".equals(amPm)) {
                value += ' ' + amPm;
            } else {
                value += ':' + "00";
            }
        }

        return value;
    }

    public String formatHour (long time) {
        return formatHourField(time, false);
    }

    public String formatHourField (long time, boolean sample) {
        String value = "";
        // For example, 70,200,000 ms gives hour 19.
        int hourField = (int)(time/3600000) % 24;
        if (isTwentyFourHour()) {
            if (sample) {
                hourField = 23;
            }
            value += hourField;
            if ("HH".equals(hourPattern)) {
                value = TimeText.padTwoDigits(hourField);
            }
        } else {
            if (sample) {
                hourField = 12;
            }
            // Maps 0 to 12 and 13 to 1, so the sample value 12 stays 12.
            hourField = hourField % 12;
            if(hourField == 0)
                hourField = 12;
            value += hourField;
            if ("hh".equals(hourPattern)) {
                value = TimeText.padTwoDigits(hourField);
            }

        }
        return value;
    }

    private String formatMinuteField (long time, boolean sample) {
        String value = "";
        // Minute within the hour. For example, 70,200,000 ms is 1,170 minutes, so the field is 30.
        int minuteField = (int)(time/60000) % 60;
        if (sample) {
            minuteField = 58;
        }
        value += minuteField;
        if ("mm".equals(minutePattern)) {
            value = TimeText.padTwoDigits(minuteField);
        }
        return value;
    }
    
    public String formatWithOptions (long time, boolean withSeconds, boolean withAmPm) {
    	return formatFull(time, withSeconds, withAmPm, false);
    }
    
    public String formatFull (long time, boolean withSeconds, boolean withAmPm, boolean sample) {
        String value = "";
        value += formatHourField(time, sample) + separator;

        // An upper-case M accepted by parseFast does not match here, so formatting returns null.
        if (minutePattern.equals("m") || minutePattern.equals("mm")) {
            value += formatMinuteField(time, sample);
        } else {
            return null;
        }

        // Seconds are appended only when requested and the pattern is s or ss.
        if (withSeconds && ("s".equals(secondPattern) || "ss".equals(secondPattern))) {
            value += separator;
            // For example, 70,215,000 ms is 70,215 seconds, so the field is 15.
            int secondField = (int)(time / 1000) % 60;
            if (sample) {
                secondField = 58;
            }
            if ("ss".equals(secondPattern)) {
                value += TimeText.padTwoDigits(secondField);
            } else {
                value += secondField;
            }
        }
        if (withAmPm) {
            String amPm = getAmPmMarker(time, sample);
            if (amPm != null) {
                value += " " + amPm;
            }
        }
        return value;
    }

    public String getAmPm(long time) {
    	return getAmPmMarker(time, false);
    }

    public String getAmPmMarker(long time, boolean sample) {
    	String amPm = "";
    	if (!isTwentyFourHour()) {
	    	boolean am;
	        // Hours 0–11 give "am" and 12–23 give "pm"; for example, 12:30 is "pm". In 24-hour
	        // mode the marker is the empty string.
	        int hours = (int)((time / 3600000) % 24);
	        am = hours >= 0 && hours < 12 || hours == 24;
	        amPm = am ? "am" : "pm";
	        if (sample) {
		    	amPm = "am";
	        }
    	}
    	
    	return amPm;
    }
    
    public static TimeFormat parseFormat(String strFormat) {
        return parseFast(strFormat);
    }

    /**
     * Parses patterns like "h:mm:ss" or "HH:mm"; up to five leading characters
     * before the hour field are skipped.
     */
    private static TimeFormat parseFast (String strFormat) {
    	// The defaults HH, mm, ss and ":" are returned unchanged for null input.
    	TimeFormat format = new TimeFormat();

        if (strFormat == null) {
            DebugLog.logSevere("TimeFormat.parseFast(), string missing");
            return format;
        }
        int index = 0;
        char member = strFormat.charAt(0);
        index++;
        int i = 0;
        // Skips up to five leading characters looking for h or H; if none is found within the
        // first six characters, parsing yields null.
        while (i < 5 && Character.toLowerCase(member) != 'h') {
            member = strFormat.charAt(index);
            index++;
            i++;
        }
        if (Character.toLowerCase(member) != 'h')
            return null;
        // Trace for "h:mm:ss": hour "h", separator ':', minutes "mm", then the second ':' matches
        // the separator and the seconds become "ss".
        String hourPattern = Character.toString(member);
        member = strFormat.charAt(index);
        index++;
        if (Character.toLowerCase(member) == 'h') {
            hourPattern += member;
            member = strFormat.charAt(index);
            index++;
        }
        format.hourPattern = hourPattern;
        // The separator is the single character that follows the hour letters.
        format.separator = Character.toString(member);
        member = strFormat.charAt(index);
        index++;
        if (!(Character.toLowerCase(member) == 'm'))
            return null;
        String minutePattern = Character.toString(member);
        member = strFormat.charAt(index);
        index++;
        if (Character.toLowerCase(member) == 'm') {
            minutePattern += member;
        }
        format.minutePattern = minutePattern;

        // A format that ends after the minutes, such as "HH:mm", keeps the default secondPattern
        // "ss".
        if (index == strFormat.length())
            return format;
        // If the next character is not the separator, parsing stops with the default seconds
        // pattern.
        if (!Character.toString(strFormat.charAt(index)).equals(format.separator))
            return format;

        index++;

        member = strFormat.charAt(index);
        index++;
        if (!(Character.toLowerCase(member) == 's'))
            return null;
        String secondPattern = Character.toString(member);
        member = strFormat.charAt(index);
        index++;
        if (Character.toLowerCase(member) == 's') {
            secondPattern += member;
        }
        format.secondPattern = secondPattern;

        return format;
    }


    public boolean isTwentyFourHour() {
    	return "H".equals(hourPattern) || "HH".equals(hourPattern);
    }
    
    /**
     * Defaults give 24-hour, zero-padded output.
     */
    public String hourPattern = "HH";
    public String minutePattern = "mm";
    public String secondPattern = "ss";
    public String separator = ":";

	
}
