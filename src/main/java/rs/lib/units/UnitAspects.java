/*
 * Lists the aspects that a unit system covers and maps each aspect to its display title.
 */
package rs.lib.units;

/**
 * The aspects that a unit system sets a unit for, and the titles they are shown under.
 * "pressureLevel" is not a unit: it says whether pressure is shown at sea level or at the place.
 */
public class UnitAspects {
    /**
     * ids and titles are parallel: the title of ids[i] is titles[i], so both arrays must change
     * together; WeatherPrefsEditor reads and writes JSON by walking ids in this order.
     */
    public static final String[] ids = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain_rate"};
    public static final String[] titles = {"Temperature", "Wind speed", "Pressure", "Display pressure for", "Distance", "Rain"};

    /**
     * Linear search by index; an unknown id gives null, and the title comes back untranslated.
     */
    public static String getName(String aspectId) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(aspectId)) return titles[i];
        }
        return null;
    }
}
