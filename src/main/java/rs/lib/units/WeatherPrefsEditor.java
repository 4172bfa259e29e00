/*
 * Holds one unit system's unit for each aspect plus its pressure level, and reads and writes them
 * as JSON keyed by UnitAspects.ids. WeatherPrefs creates each system through the package-private
 * constructor and copies a preset into the custom system with assign. setUnit and setPressureLevel
 * change state without notifying anyone; apply is what tells the listeners of WeatherPrefs.
 */
package rs.lib.units;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A unit system: the unit of every aspect, and whether pressure is shown at sea level ("sea") or
 * at the place ("location").
 */
public class WeatherPrefsEditor {
    private final String id;
    private final String title;
    /**
     * Keyed by aspect id; pressureLevel is kept in its own field, not here.
     */
    private final Map<String, String> units = new HashMap<>();
    private String pressureLevel = "sea";

    WeatherPrefsEditor(String id, String title, String temperature, String windSpeed, String pressure, String distance, String rainRate) {
        this.id = id;
        this.title = title;
        units.put("temperature", temperature);
        units.put("wind_speed", windSpeed);
        units.put("pressure", pressure);
        units.put("distance", distance);
        units.put("rain_rate", rainRate);
    }

    public String getId() {
        return id;
    }

    /**
     * The untranslated name, e.g. "Metric".
     */
    public String getTitle() {
        return title;
    }

    public String getUnit(String aspectId) {
        return units.get(aspectId);
    }

    /**
     * Does not check that unitId belongs to the aspect; a unit of another kind makes later
     * conversions give NaN.
     */
    public void setUnit(String aspectId, String unitId) {
        units.put(aspectId, unitId);
    }

    public String getPressureLevel() {
        return pressureLevel;
    }

    public void setPressureLevel(String value) {
        pressureLevel = value;
    }

    /**
     * The temperature is shown without a degree sign when its unit's name has none.
     */
    public boolean isDegreeOmitted() {
        // Goes by the translated name, so the result follows the current translation of the unit's
        // name.
        return !UnitNames.getName(getUnit("temperature")).startsWith("°");
    }

    /**
     * Tells the listeners of WeatherPrefs that the units were edited.
     */
    public void apply() {
        WeatherPrefs.getInstance().onChange.dispatch(null);
    }

    public void readJson(JSONObject json) {
        for (String aspectId : UnitAspects.ids) {
            // A key missing from json leaves the current value in place.
            if (json.has(aspectId)) {
                if ("pressureLevel".equals(aspectId)) {
                    pressureLevel = json.optString(aspectId, pressureLevel);
                } else {
                    units.put(aspectId, json.optString(aspectId, units.get(aspectId)));
                }
            }
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        for (String aspectId : UnitAspects.ids) {
            // Writes all six aspects, pressureLevel from its own field, so readJson on the result
            // restores this state.
            json.put(aspectId, "pressureLevel".equals(aspectId) ? pressureLevel : units.get(aspectId));
        }
    }

    void assign(WeatherPrefsEditor other) {
        // Clears first, so no aspect present only in this map survives; afterwards the two systems
        // share the same strings but not the same map.
        units.clear();
        units.putAll(other.units);
        pressureLevel = other.pressureLevel;
    }
}
