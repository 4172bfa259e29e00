/*
 * Builds a comma-separated list of unit names from the weather preferences, in UnitAspects order.
 */
package yo.app;

import rs.lib.units.UnitAspects;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;

/**
 * Text about the selected unit system for settings screens.
 */
public class UnitsInfo {
	/**
	 * The names of the selected units, e.g. "°C, m/s, mbar, km, mm".
	 */
	public static String getSummary() {
		WeatherPrefsEditor units = WeatherPrefs.getInstance().getUnits();
		StringBuilder text = new StringBuilder();
		for (String aspectId : UnitAspects.ids) {
			// The pressure level is a reference level, not a unit.
			if ("pressureLevel".equals(aspectId)) continue;
			String unitId = units.getUnit(aspectId);
			// Aspects without a unit are left out; when none is set, the result is an empty
			// string.
			if (unitId == null) continue;
			if (text.length() != 0) text.append(", ");
			text.append(UnitNames.getName(unitId));
		}
		return text.toString();
	}
}
