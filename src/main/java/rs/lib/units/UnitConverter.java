/*
 * Converts a float between two units given by id: temperature through the Celsius-Fahrenheit
 * formula, every other kind through a table of factors relative to a base unit. One shared
 * instance is built on the first getInstance call; its constructor registers each linear unit
 * through unit, and after that convert only reads the two maps.
 */
package rs.lib.units;

import java.util.HashMap;
import java.util.Map;

import rs.lib.DebugLog;

/**
 * Converts values between the units of one kind: temperature ("c", "f"), speed ("mps", "kph",
 * "mph", "kn"), pressure ("mb", "hpa", "mmhg", "inhg"), distance ("m", "km", "mile", "foot") and
 * precipitation rate ("mm", "in", per hour).
 */
public class UnitConverter {
    private static UnitConverter instance;

    /**
     * For every linear unit: its kind, and how many of it make one of the kind's base unit.
     */
    private final Map<String, String> kinds = new HashMap<>();
    /**
     * perBase holds how many of the unit equal one base unit of its kind, e.g. 3.6 kph per mps.
     */
    private final Map<String, Double> perBase = new HashMap<>();

    public static UnitConverter getInstance() {
        if (instance == null) instance = new UnitConverter();
        return instance;
    }

    private UnitConverter() {
        unit("mps", "speed", 1);
        unit("kph", "speed", 3.6);
        unit("mph", "speed", 3600 / 1609.344);
        unit("kn", "speed", 3600 / 1852.0);
        unit("mb", "pressure", 1);
        unit("hpa", "pressure", 1);
        unit("mmhg", "pressure", 1 / 1.33322387415);
        unit("inhg", "pressure", 1 / 33.8638866667);
        unit("m", "distance", 1);
        unit("km", "distance", 0.001);
        unit("mile", "distance", 1 / 1609.344);
        unit("foot", "distance", 1 / 0.3048);
        unit("mm", "rain", 1);
        unit("in", "rain", 1 / 25.4);
    }

    private void unit(String id, String kind, double valuePerBase) {
        kinds.put(id, kind);
        perBase.put(id, valuePerBase);
    }

    /**
     * The value in unit from, converted to unit to. Units of different kinds give NaN.
     */
    public float convert(String from, String to, float value) {
        // The same id on both sides returns the value unchanged, even an id that neither map
        // knows.
        if (from.equals(to)) return value;
        if (isTemperature(from) && isTemperature(to)) {
            // Only c and f reach here, so a differing pair is always c to f or f to c: 20 c gives
            // 68, and 68 f gives 20.
            return "c".equals(from) ? value * 9 / 5 + 32 : (value - 32) * 5 / 9;
        }
        String kind = kinds.get(from);
        // Temperature ids and unknown ids have no kind, so mixing one of them with a linear unit
        // also ends here.
        if (kind == null || !kind.equals(kinds.get(to))) {
            DebugLog.logSevere("UnitConverter.convert(), units do not match, from=" + from + ", to=" + to);
            return Float.NaN;
        }
        // Divides into the base unit, then multiplies out: 10 mps to kph is 10 / 1 * 3.6 = 36, and
        // 36 kph to mps is 36 / 3.6 * 1 = 10; the arithmetic runs in double before the cast.
        return (float) (value / perBase.get(from) * perBase.get(to));
    }

    private static boolean isTemperature(String unit) {
        return "c".equals(unit) || "f".equals(unit);
    }
}
