/*
 * Holds one instant of a precipitation tile image and formats it once at construction, as
 * "yyyy-MM-dd HH:mm" text for toString and as "HH:mm" text for getTimeText. Start and end both
 * equal the given time, so equality and hashing compare that one instant. Callers set isNow and
 * product after construction.
 */
package yo.radar.tile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rs.lib.util.Utils;

/**
 * Class instances specify a time moment for precipitation tile map images.
 */
public class TimeMoment {
	private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", new Locale("ru"));
	private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private final long startMillis;

	private final long endMillis;

	public boolean isNow;

	public ForecaProduct product;

	private final String dateTimeText;

	private final String timeText;

	public TimeMoment(long time) {
		// Start and end are the same instant, and getTimeMillis returns the start.
		startMillis = time - 0L;
		endMillis = time + 0L;

		dateTimeText = dateTimeFormat.format(new Date(startMillis));
		timeText = timeFormat.format(startMillis);
	}

	public long getStartMillis() {
		return startMillis;
	}

	public long getEndMillis() {
		return endMillis;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(startMillis).hashCode() + Long.valueOf(endMillis).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		TimeMoment that = (TimeMoment) o;
		return this.startMillis == that.getStartMillis() && this.endMillis == that.getEndMillis();
	}

	@Override
	public String toString() {
		String text = dateTimeText;

		// The date-time pattern has 16 characters for four-digit years, e.g. 2020-05-01 13:30.
		if (text.length() != 16)
			Utils.assertTrue(text.length() == 16, "Invalid format " + text);

		return String.format("%s, isNow=%b", text, this.isNow);
	}

	public String getTimeText() {
		return timeText;
	}

	public long getTimeMillis() {
		return startMillis;
	}
}
