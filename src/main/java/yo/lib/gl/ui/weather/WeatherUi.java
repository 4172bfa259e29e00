/*
 * Decides which value errors the weather lines leave out, and formats the text for the rest.
 */
package yo.lib.gl.ui.weather;

import rs.lib.calendar.Strings;

/**
 * How the weather lines show the error of a weather value (the "error" id a value carries instead
 * of its data): a value the source does not provide is left out, any other error is shown.
 */
public class WeatherUi {
	public boolean skip(String error) {
		// The literal comes first, so a null error is not skipped and does not throw.
		return "notProvided".equals(error) || "notSupported".equals(error);
	}

	public String formatErrorText(String label, String error) {
		// Only "notReported" has its own text. Any other error, null included, reads as the
		// localized "Error", placed after the label and two spaces.
		String text = "notReported".equals(error) ? Strings.get("Not reported") : Strings.get("Error");
		return label + "  " + text;
	}
}
