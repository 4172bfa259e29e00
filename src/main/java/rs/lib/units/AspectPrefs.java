/*
 * Keeps, for each unit aspect, the ordered unit ids a user may choose from, and turns them into
 * id-to-name maps for display. One shared instance is created on the first getInstance call; its
 * constructor fills the table, and getOptions reads it, asking UnitNames for each shown name.
 */
package rs.lib.units;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units that may be chosen for each aspect, in the order they are offered.
 */
public class AspectPrefs {
    private static AspectPrefs instance;
    /**
     * LinkedHashMap keeps insertion order, so the aspects, and the units within each array, come
     * out in the order put here; pressureLevel, m and foot have no entry, so getOptions gives
     * nothing for pressureLevel.
     */
    private final Map<String, String[]> options = new LinkedHashMap<>();

    public static AspectPrefs getInstance() {
        if (instance == null) instance = new AspectPrefs();
        return instance;
    }

    private AspectPrefs() {
        options.put("temperature", new String[] {"c", "f"});
        options.put("wind_speed", new String[] {"mps", "kph", "mph", "kn"});
        options.put("pressure", new String[] {"mb", "hpa", "mmhg", "inhg"});
        options.put("distance", new String[] {"km", "mile"});
        options.put("rain_rate", new String[] {"mm", "in"});
    }

    /**
     * Unit id to its shown name, in the offered order; empty for an unknown aspect.
     */
    public Map<String, Object> getOptions(String aspectId) {
        // A fresh map on every call, so the caller may change it; for temperature it maps c and
        // then f to their shown names.
        Map<String, Object> result = new LinkedHashMap<>();
        String[] units = options.get(aspectId);
        if (units == null) return result;
        for (String unit : units) {
            result.put(unit, UnitNames.getName(unit));
        }
        return result;
    }
}
