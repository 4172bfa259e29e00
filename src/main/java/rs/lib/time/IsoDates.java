package rs.lib.time;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;

import rs.lib.core.time.MillisCalendar;

/**
 * A set of utility methods to parse and format date and date time strings.
 *
 * This class uses a ThreadLocal for one calendar per distinct Thread.
 */
public class IsoDates {

	/**
	 * One calendar per thread, because parse methods change the calendar they are given and return
	 * it.
	 */
	private static ThreadLocal<MillisCalendar> threadCalendar = new ThreadLocal<MillisCalendar>() {
		@Override
		protected MillisCalendar initialValue() {
			return createCalendar();
		}

		protected MillisCalendar createCalendar() {
			return newCalendar();
		}
	};
	private static HashMap<Long, MillisCalendar> cache = new HashMap<Long, MillisCalendar>();

	/**
	 * Retrieve the calendar for this thread.
	 * 
	 * @return A GMT calendar.
	 */
	public static MillisCalendar getCalendar() {
		// The calendar is shared by every call on this thread, so a result from one parse is
		// overwritten by the next.
		return IsoDates.threadCalendar.get();
	}

	/**
	 * Parse a date from a string.
	 * 
	 * @param cal
	 *            A Calendar from the getCalendar() method.
	 * 
	 * @param iso
	 *            A string representing a date.
	 */
	public static MillisCalendar parseDate(MillisCalendar cal, String iso) {
		if (iso == null || "".equals(iso)) {
			return null;
		}

		Matcher m = TimeText.DATE_PATTERN.matcher(iso);
		if (!m.matches()) {
			return null;
		}
		int year = Integer.parseInt(m.group(1));
		// Calendar months count from zero, so ISO "03" becomes 2.
		int month = Integer.parseInt(m.group(2)) - 1;
		int day = Integer.parseInt(m.group(3));

		// Clears leftover hour, minute and second so the date parses as midnight GMT.
		cal.clear();
		cal.setField(Calendar.YEAR, year);
		cal.setField(Calendar.MONTH, month);
		cal.setField(Calendar.DAY_OF_MONTH, day);

		return cal;
	}

	/**
	 * Parse a date and time from a string.
	 * 
	 * @param cal
	 *            A Calendar from the getCalendar() method.
	 * 
	 * @param iso
	 *            A string representing a date/time.
	 */
	public static MillisCalendar parseDateTime(MillisCalendar cal, String iso) {
		if (iso == null || "".equals(iso)) {
			return null;
		}

		Matcher m = TimeText.DATE_TIME_PATTERN.matcher(iso);
		if (!m.matches()) {
			return null;
		}

		int year = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2)) - 1;
		int day = Integer.parseInt(m.group(3));
		// Groups 5, 6 and 8 are null when a part is missing; a missing part leaves that field at
		// zero.
		String hourStr = m.group(5);
		int hour = 0;
		if (hourStr != null && hourStr.length() != 0) {
			hour = Integer.parseInt(hourStr);
		}
		String minuteStr = m.group(6);
		int minute = 0;
		if (minuteStr != null && minuteStr.length() != 0) {
			minute = Integer.parseInt(minuteStr);
		}
		String secondStr = m.group(8);
		int second = 0;
		if (secondStr != null && secondStr.length() != 0) {
			second = Integer.parseInt(secondStr);
		}

		// No clear() here: every field it reads is set below.
		cal.setField(Calendar.YEAR, year);
		cal.setField(Calendar.MONTH, month);
		cal.setField(Calendar.DAY_OF_MONTH, day);
		cal.setField(Calendar.HOUR_OF_DAY, hour);
		cal.setField(Calendar.MINUTE, minute);
		cal.setField(Calendar.SECOND, second);
		cal.setField(Calendar.MILLISECOND, 0);

		return cal;
	}

	/**
	 * Transform a Calendar into a ISO date/time string.
	 * 
	 * @param date
	 *            A Calendar from the getCalendar() method. This calendar must
	 *            already have its time set to something.
	 * @return A String representing the ISO formatted date/time
	 */
	public static String formatDateTime(MillisCalendar date) {
		if (date == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(formatDate(date));
		sb.append("T");
		sb.append(TimeText.padTwoDigits(date.getField(Calendar.HOUR_OF_DAY)));
		sb.append(":");
		sb.append(TimeText.padTwoDigits(date.getField(Calendar.MINUTE)));
		sb.append(":");
		sb.append(TimeText.padTwoDigits(date.getField(Calendar.SECOND)));

		return sb.toString();
	}

	/**
	 * Format the date portion of a Calendar in ISO formatting.
	 * 
	 * @param date
	 *            A Calendar from the getCalendar() method. This calendar must
	 *            already have its time set to something.
	 * @return A String representing the ISO formatted date.
	 */
	public static String formatDate(MillisCalendar date) {
		if (date == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(date.getField(Calendar.YEAR));
		sb.append("-");
        // Converts the zero-based Calendar month back to ISO 1 to 12.
        int month = date.getField(Calendar.MONTH) + 1;
		sb.append(TimeText.padTwoDigits(month));
		sb.append("-");
		sb.append(TimeText.padTwoDigits(date.getField(Calendar.DAY_OF_MONTH)));

		return sb.toString();
	}

    public static MillisCalendar newCalendar() {
        // GMT and an English locale keep the field values fixed whatever the device settings are.
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
        MillisCalendar cal = new MillisCalendar(c);
        return cal;
    }
}
