/*
 * Parses the season text into month/day entries kept in text order, then answers which season
 * covers a given day. Dates are compared as one number, month*100+day, so sorting is not needed.
 * The map is immutable after construction. copy() shares the entries, which are immutable too.
 */
package yo.lib.model.location.climate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The seasons of a place over the year, from the server's "season_map" text: entries
 * "MM.dd:seasonId" (or "MM.dd seasonId") separated by "/", each season starting at its date, e.g.
 * "03.10 spring/06.01 summer/10.01 autumn/11.05 winter".
 */
public class SeasonMap {
	public static final String SEASON_SPRING = "spring";
	public static final String SEASON_SUMMER = "summer";
	public static final String SEASON_AUTUMN = "autumn";
	public static final String SEASON_NAKED = "naked";
	public static final String SEASON_WINTER = "winter";

	public static final List<String> SEASONS = Collections.unmodifiableList(Arrays.asList(
			SEASON_SPRING, SEASON_SUMMER, SEASON_AUTUMN, SEASON_NAKED, SEASON_WINTER));

	/**
	 * Display names for the season ids; "naked" is shown as "Late autumn".
	 */
	public static final Map<String, String> SEASON_NAMES;

	static {
		HashMap<String, String> names = new HashMap<String, String>();
		names.put(SEASON_SPRING, "Spring");
		names.put(SEASON_SUMMER, "Summer");
		names.put(SEASON_AUTUMN, "Autumn");
		names.put(SEASON_NAKED, "Late autumn");
		names.put(SEASON_WINTER, "Winter");
		SEASON_NAMES = Collections.unmodifiableMap(names);
	}

	private final List<Entry> myEntries = new ArrayList<Entry>();

	public SeasonMap(String text) {
		// Null text gives an empty map, and findSeasonId then returns null.
		if (text == null) return;
		String[] items = text.split("/");
		for (String item : items) {
			item = item.trim();
			// Empty items, as in "a//b" or a trailing "/", are skipped.
			if (item.isEmpty()) continue;
			int separator = item.indexOf(':');
			// A colon is the preferred separator, and a space is the fallback. A text with
			// neither, or a date without a dot, throws IllegalArgumentException. A non-numeric
			// month or day throws NumberFormatException from parseInt.
			if (separator == -1) separator = item.indexOf(' ');
			if (separator == -1) throw new IllegalArgumentException("season map entry has no season, text=" + text);
			String date = item.substring(0, separator).trim();
			String seasonId = item.substring(separator + 1).trim();
			int dot = date.indexOf('.');
			if (dot == -1) throw new IllegalArgumentException("season map date is not MM.dd, text=" + text);
			int month = Integer.parseInt(date.substring(0, dot));
			int day = Integer.parseInt(date.substring(dot + 1));
			myEntries.add(new Entry(month, day, seasonId));
		}
	}

	private SeasonMap() {
	}

	public SeasonMap copy() {
		SeasonMap c = new SeasonMap();
		c.myEntries.addAll(myEntries);
		return c;
	}

	/**
	 * The season on the day of the local time: that of the entry starting last on or before the
	 * day, or before the year's first entry, the year's last one; null for an empty map.
	 */
	public String findSeasonId(long localTime) {
		// A GMT calendar is used because localTime is already shifted to local time, so no further
		// zone offset may be applied.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.setTimeInMillis(localTime);
		// Example: February 15 becomes 215. With entries 310, 601, 1001 and 1105, none is 215 or
		// earlier, so the last entry, 1105 winter, wins because winter spans the new year.
		int date = (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
		Entry before = null;
		Entry last = null;
		for (Entry entry : myEntries) {
			int start = entry.month * 100 + entry.day;
			if (last == null || start > last.month * 100 + last.day) last = entry;
			// A strict greater-than comparison keeps the first of two entries with the same start
			// date.
			if (start <= date && (before == null || start > before.month * 100 + before.day)) before = entry;
		}
		Entry entry = before != null ? before : last;
		return entry == null ? null : entry.seasonId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < myEntries.size(); i++) {
			Entry entry = myEntries.get(i);
			if (i != 0) sb.append("/");
			// Writes the colon form with two-digit fields, which the constructor reads back.
			sb.append(String.format(java.util.Locale.US, "%02d.%02d:%s", entry.month, entry.day, entry.seasonId));
		}
		return sb.toString();
	}

	private static class Entry {
		final int month;
		final int day;
		final String seasonId;

		Entry(int month, int day, String seasonId) {
			this.month = month;
			this.day = day;
			this.seasonId = seasonId;
		}
	}
}
