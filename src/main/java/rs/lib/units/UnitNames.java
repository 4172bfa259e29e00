/*
 * Maps unit ids to display names and translates each name through Strings.
 */
package rs.lib.units;

import java.util.HashMap;
import java.util.Map;

import rs.lib.calendar.Strings;

/**
 * The names that units are shown under.
 */
public class UnitNames {
    /**
     * Filled once in the static block and read only by getName.
     */
    private static final Map<String, String> names = new HashMap<>();

    static {
        names.put("c", "°C");
        names.put("f", "°F");
        names.put("mps", "m/s");
        names.put("kph", "km/h");
        names.put("mph", "mph");
        names.put("kn", "knots");
        names.put("mb", "mbar");
        names.put("hpa", "hPa");
        names.put("mmhg", "mmHg");
        names.put("inhg", "inHg");
        names.put("m", "m");
        names.put("km", "km");
        names.put("mile", "mi");
        names.put("foot", "ft");
        names.put("mm", "mm");
        names.put("in", "in");
    }

    /**
     * The translated name of a unit, e.g. "km/h" for "kph"; an unknown id is returned as it is.
     */
    public static String getName(String unitId) {
        String name = names.get(unitId);
        // Only known names go through Strings.get, with the English name such as km/h as its
        // argument; an unknown id skips translation.
        if (name == null) return unitId;
        return Strings.get(name);
    }
}
