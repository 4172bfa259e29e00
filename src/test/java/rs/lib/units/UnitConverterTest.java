/*
 * Checks UnitConverter on fixed points of each kind of unit. It then checks WeatherPrefs, which
 * turns stored values into text in the selected unit system, and the JSON round trip of a custom
 * editor. Both are singletons, so the prefs test puts the unit system back to metric at its end.
 */
package rs.lib.units;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class UnitConverterTest {
    private final UnitConverter converter = UnitConverter.getInstance();

    @Test
    public void knownValuesOfEachKind() {
        // 100 × 9 / 5 + 32 = 212, and −40 is the same in both scales.
        assertEquals(212, converter.convert("c", "f", 100), 0.001);
        assertEquals(-40, converter.convert("f", "c", -40), 0.001);
        // 10 m/s × 3.6 = 36 km/h. Divided by 0.44704 m/s per mph it is 22.369 mph, and divided by
        // 0.514444 m/s per knot it is 19.438 knots.
        assertEquals(36, converter.convert("mps", "kph", 10), 0.001);
        assertEquals(22.369, converter.convert("mps", "mph", 10), 0.001);
        assertEquals(19.438, converter.convert("mps", "kn", 10), 0.001);
        // 1013.25 mb is one standard atmosphere: 760 mmHg and 29.92 inHg.
        assertEquals(760, converter.convert("mb", "mmhg", 1013.25f), 0.01);
        assertEquals(29.92, converter.convert("mb", "inhg", 1013.25f), 0.005);
        assertEquals(1013.25, converter.convert("hpa", "mb", 1013.25f), 0.001);
        assertEquals(1, converter.convert("m", "mile", 1609.344f), 0.0001);
        assertEquals(3.2808, converter.convert("m", "foot", 1), 0.0001);
        assertEquals(1, converter.convert("mm", "in", 25.4f), 0.0001);
    }

    @Test
    public void weatherValuesAreShownInTheSelectedUnits() {
        WeatherPrefs prefs = WeatherPrefs.getInstance();
        prefs.setUnitSystem("us");
        // Temperatures go in as Celsius: 20 °C shows as 68 in the us system, with "°F" only when
        // the unit is asked for.
        assertEquals("68", prefs.formatValue("temperature", 20, false));
        assertEquals("68°F", prefs.formatValue("temperature", 20, true));
        // 10 m/s, or 22.369 mph, is rounded to a whole number, while inHg keeps two decimals.
        assertEquals("22 mph", prefs.formatValue("wind_speed", 10, true));
        assertEquals("29.92", prefs.formatValue("pressure", 1013.25f, false));
        prefs.setUnitSystem("russia");
        assertEquals("760 mmHg", prefs.formatValue("pressure", 1013.25f, true));
        // 1500 m shows as 1.5 here, in kilometres.
        assertEquals("1.5", prefs.formatValue("distance", 1500, false));
        // A short distance can be shown in a smaller unit of the same kind.
        assertEquals("1500 m", prefs.formatValueInUnit("distance", 1500, true, "m"));
        // Puts the shared prefs back to metric for later tests.
        prefs.setUnitSystem("metric");
    }

    @Test
    public void customUnitsSurviveTheirJson() throws Exception {
        WeatherPrefsEditor custom = WeatherPrefs.getInstance().getEditor("custom");
        custom.setUnit("wind_speed", "kn");
        custom.setPressureLevel("location");
        JSONObject json = new JSONObject();
        custom.writeJson(json);
        custom.setUnit("wind_speed", "mps");
        custom.setPressureLevel("sea");
        // readJson must restore both values that were written before they were overwritten.
        custom.readJson(json);
        assertEquals("kn", custom.getUnit("wind_speed"));
        assertEquals("location", custom.getPressureLevel());
    }
}
