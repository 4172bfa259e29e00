/*
 * Splits on comma plus space, looks up each part with Strings.get, and rejoins the parts with the
 * same separator, so the output keeps the input's order and number of parts.
 */
package yo.lib.model.weather;

import rs.lib.calendar.Strings;

/**
 * Translates the server's English sky descriptions. A description may list several phenomena
 * separated by commas ("Light rain, Fog"); each is translated on its own.
 */
public class SkyDescriptionLocale {
	public static String get(String text) {
		if (text == null) return null;
		// A comma with no space after it does not split, so "Rain,Fog" is looked up whole.
		String[] parts = text.split(", ");
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i != 0) result.append(", ");
			result.append(Strings.get(parts[i]));
		}
		return result.toString();
	}
}
