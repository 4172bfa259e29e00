/*
 * Static helpers that convert between the id forms and read the geoname number. Null passes
 * through as null. The empty string is not numeric, so normalizeId returns it unchanged.
 */
package yo.lib.model.location;

import rs.lib.time.DateUtil;

/**
 * Location ids come as "gn:2640729" (full form), "2640729" (bare geoname id) or as special ids such
 * as "#home". normalizeId gives the full form, stripGn the bare one; special ids pass unchanged.
 */
public class LocationUtil {
	public static final String GN_PREFIX = "gn:";

	public static String normalizeId(String id) {
		if (id == null) return null;
		if (id.startsWith(GN_PREFIX)) return id;
		// Non-numeric ids such as "#home" keep their form; only a bare number gets the prefix. For
		// example, "2640729" becomes "gn:2640729".
		if (!isNumeric(id)) return id;
		return GN_PREFIX + id;
	}

	public static String stripGn(String id) {
		if (id == null) return null;
		if (id.startsWith(GN_PREFIX)) return id.substring(GN_PREFIX.length());
		return id;
	}

	/**
	 * The geoname number of the id, or DateUtil.INVALID_TIME when the id is not a number.
	 */
	public static long getLong(String id) {
		String s = stripGn(id);
		if (s == null || !isNumeric(s)) return DateUtil.INVALID_TIME;
		try {
			// The digit check does not limit length, so a digit string too long for a long still
			// throws here and falls back to DateUtil.INVALID_TIME.
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return DateUtil.INVALID_TIME;
		}
	}

	private static boolean isNumeric(String s) {
		if (s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}
}
