/*
 * Holds the fixed set of unit systems, tracks which one is selected, and formats weather values
 * for display. One shared instance is built on the first getInstance call and registers seven
 * systems. setUnitSystem changes the selection, refreshes the custom system and fires onChange.
 * formatValue converts from the cwf system's units into the selected unit with UnitConverter,
 * rounds with FloatFormat and appends a name from UnitNames.
 */
package rs.lib.units;

import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.signal.Signal;
import rs.lib.util.FloatFormat;

/**
 * The unit systems and the one the user has selected. Weather values are kept in the units of the
 * "cwf" system (°C, m/s, mbar, metres, mm) and are converted to the selected system to be shown.
 */
public class WeatherPrefs {
    private static WeatherPrefs instance;

    /**
     * Dispatched with a null event here and by WeatherPrefsEditor.apply, so listeners receive no
     * event data.
     */
    public final Signal<Event> onChange = new Signal<>();
    /**
     * Insertion-ordered by id; cwf is registered like the other systems, so it can also be
     * selected.
     */
    private final Map<String, WeatherPrefsEditor> editors = new LinkedHashMap<>();
    /**
     * The selection is metric until setUnitSystem runs.
     */
    private String selectedId = "metric";

    public static WeatherPrefs getInstance() {
        if (instance == null) instance = new WeatherPrefs();
        return instance;
    }

    private WeatherPrefs() {
        add(new WeatherPrefsEditor("us", "US", "f", "mph", "inhg", "mile", "in"));
        add(new WeatherPrefsEditor("metric", "Metric", "c", "kph", "mb", "km", "mm"));
        add(new WeatherPrefsEditor("uk", "UK", "c", "mph", "mb", "mile", "mm"));
        add(new WeatherPrefsEditor("finland", "Finland", "c", "mps", "hpa", "km", "mm"));
        add(new WeatherPrefsEditor("russia", "Russia", "c", "mps", "mmhg", "km", "mm"));
        add(new WeatherPrefsEditor("custom", "Custom", "c", "kph", "mb", "km", "mm"));
        add(new WeatherPrefsEditor("cwf", "cwf", "c", "mps", "mb", "m", "mm"));
    }

    private void add(WeatherPrefsEditor editor) {
        editors.put(editor.getId(), editor);
    }

    /**
     * The unit system of the id, null when there is none.
     */
    public WeatherPrefsEditor getEditor(String id) {
        return editors.get(id);
    }

    /**
     * The selected unit system.
     */
    public WeatherPrefsEditor getUnits() {
        return editors.get(selectedId);
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Selects the unit system of the id and returns it; listeners hear of the change. An unknown
     * id leaves the selection as it is.
     */
    public WeatherPrefsEditor setUnitSystem(String id) {
        WeatherPrefsEditor editor = editors.get(id);
        // For an unknown id no event fires, and the current system is returned.
        if (editor == null) return getUnits();
        // Every other id overwrites all custom units and the custom pressure level, including an
        // id that is already selected.
        if (!"custom".equals(id)) {
            // The custom system starts from the last selected preset, so editing one unit keeps
            // the others.
            editors.get("custom").assign(editor);
        }
        selectedId = id;
        // Fires even when the id equals the current selection.
        onChange.dispatch(null);
        return editor;
    }

    /**
     * A weather value of an aspect, converted from the weather's units to the selected ones and
     * formatted, with the unit's name when withUnit.
     */
    public String formatValue(String aspectId, float value, boolean withUnit) {
        return formatValueInUnit(aspectId, value, withUnit, getUnits().getUnit(aspectId));
    }

    public String formatValueInUnit(String aspectId, float value, boolean withUnit, String unitId) {
        // NaN gives "?" before any conversion, with or without the unit name.
        if (Float.isNaN(value)) return "?";
        // Values are kept in cwf units, e.g. mps for wind_speed, so the cwf unit is the source of
        // the conversion.
        String sourceUnit = getEditor("cwf").getUnit(aspectId);
        float converted = UnitConverter.getInstance().convert(sourceUnit, unitId, value);
        String text = FloatFormat.formatFloat(converted, fractionDigits(unitId));
        if (!withUnit) return text;
        String name = UnitNames.getName(unitId);
        // Names that start with a degree sign attach directly, others follow a space: 20 (°C in
        // cwf) shown in the us system gives 68°F, and 10 mps shown as kph gives 36 km/h, as long
        // as the shown names keep those forms.
        return name.startsWith("°") ? text + name : text + " " + name;
    }

    /**
     * Sets the decimal places for the target unit: inhg and in keep two, km, mile and mm keep one,
     * and any unit not listed, such as kph or c, keeps none.
     */
    private static int fractionDigits(String unitId) {
        switch (unitId) {
            case "inhg":
            case "in":
                return 2;
            case "km":
            case "mile":
            case "mm":
                return 1;
        }
        return 0;
    }
}
