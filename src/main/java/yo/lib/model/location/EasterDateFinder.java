/*
 * Computes Easter with integer arithmetic only and hands the year, month and day to
 * DateUtil.dateFromFields.
 */
package yo.lib.model.location;

import rs.lib.time.DateUtil;

/**
 * Easter Sunday of a year, as a local date (DateUtil.dateFromFields).
 */
public class EasterDateFinder {
	/**
	 * @param isWestern true for the Western (Gregorian) Easter, false for the Orthodox one (Julian
	 *                  computus, shifted to the Gregorian calendar).
	 */
	public static long find(int year, boolean isWestern) {
		if (isWestern) {
			// Anonymous Gregorian algorithm (Meeus/Jones/Butcher)
			int a = year % 19;
			int b = year / 100;
			int c = year % 100;
			int d = b / 4;
			int e = b % 4;
			int f = (b + 8) / 25;
			int g = (b - f + 1) / 3;
			int h = (19 * a + b - d - g + 15) % 30;
			int i = c / 4;
			int k = c % 4;
			// The terms stay non-negative because h is at most 29 and k at most 3, which the 32
			// covers, so % never sees a negative number.
			int l = (32 + 2 * e + 2 * i - h - k) % 7;
			int m = (a + 11 * h + 22 * l) / 451;
			int month = (h + l - 7 * m + 114) / 31;
			int day = ((h + l - 7 * m + 114) % 31) + 1;
			// For example, 2024 gives a=10, h=4, l=5 and m=0, so month 3 and day 31: March 31.
			return DateUtil.dateFromFields(year, month, day);
		}

		// Meeus' Julian algorithm, then the Julian-Gregorian difference in days
		int a = year % 4;
		int b = year % 7;
		int c = year % 19;
		int d = (19 * c + 15) % 30;
		// The +34 keeps the sum positive, since d is at most 29.
		int e = (2 * a + 4 * b - d + 34) % 7;
		int month = (d + e + 114) / 31;
		int day = ((d + e + 114) % 31) + 1;
		// 13 for the years 1900 to 2099; for 2024 it is 20 - 5 - 2.
		int shift = year / 100 - year / 400 - 2;
		// For 2024, d=25 and e=6 give the Julian month 4, day 22, so dateFromFields receives month
		// 4, day 35.
		return DateUtil.dateFromFields(year, month, day + shift);
	}
}
