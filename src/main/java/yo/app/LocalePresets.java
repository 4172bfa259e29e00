/*
 * Holds the locale presets that the screenshot run walks through, and applies one of them to the
 * app. The preset list is built on the first request and then reused, so its order fixes the
 * preset indexes that other code stores. Applying a preset reloads translated strings, resets date
 * names, sets the unit system and picks a 12- or 24-hour clock pattern.
 */
package yo.app;

import java.util.ArrayList;

import rs.lib.SystemContext;
import rs.lib.calendar.DateNames;
import rs.lib.calendar.Strings;
import rs.lib.time.TimeFormat;
import rs.lib.units.WeatherPrefs;
import rs.lib.util.Utils;

public class LocalePresets {
    /**
     * Built lazily by getPresets and stays null until the first call.
     */
    private static ArrayList<Preset> presets;

    public static ArrayList<Preset> getPresets() {
        if (presets == null) {
            presets = buildPresets();
        }
        return presets;
    }

    private static ArrayList<Preset> buildPresets() {
        ArrayList<Preset> array = new ArrayList<Preset>();

        Preset preset = new Preset();
        preset.locale = "en";
        preset.fallbackLocale = "en";
        preset.cities[0] = "Oxford";
        preset.cities[8] = "London";
        preset.forecastYears[8] = "1717";
        array.add(preset);

        // The second preset is added only when right-to-left text is supported, so the list holds
        // one or two presets.
        if (Strings.rtlSupported) {
            preset = new Preset();
            preset.locale = "ar";
            preset.cities[0] = "\u0623\u0643\u0633\u0641\u0648\u0631\u062f";
            preset.cities[3] = "\u0634\u0631\u0645 \u0627\u0644\u0634\u064a\u062e";
            preset.cities[4] = "\u0637\u0648\u0643\u064a\u0648";
            preset.cities[5] = "\u0628\u0631\u0627\u063a";
            preset.cities[6] = "\u0627\u0646\u0633\u0628\u0631\u0648\u0643";
            preset.cities[8] = "Dubai";
            preset.forecastYears[8] = "1910";

            array.add(preset);
        }
        return array;
    }

    public static void applyLocale(Preset preset) {
        // When the fallback locale is set, it wins over locale for string loading: the English
        // preset loads en either way, while the Arabic one has no fallback and loads ar.
        String localeId = preset.fallbackLocale;
        if (localeId == null) {
            localeId = preset.locale;
        }
        Strings.load(SystemContext.getInstance().getContext().getResources().openRawResource(R.raw.locale), localeId);
        Strings.setLocale(localeId);
        DateNames.reset();

        // A preset without units gets metric; no preset built here sets units.
        String units = preset.units;
        if (units == null) {
            units = "metric";
        }
        WeatherPrefs.getInstance().setUnitSystem(units);

        TimeFormat timeFormat = TimeFormat.parseFormat("H:mm:ss");

        // Only the exact id en_us switches to the h pattern; every other locale keeps H:mm:ss.
        if (Utils.areEqual(preset.locale, "en_us")) {
            timeFormat = TimeFormat.parseFormat("h:mm:ss");
        }
        SystemContext.getInstance().setClock(timeFormat);
    }

    public static class Preset {
        /**
         * Used when a preset leaves a city slot null; the nine entries line up with the nine
         * scenario indexes.
         */
        private static String[] defaultCities = new String[]{
                "Oxford",
                "Oxford",
                "New York",
                "Bali",
                "Tokyo",
                "Prague",
                "Mansfield",
                "Innsbruck",
                "New York"
        };
        public String locale;
        public String fallbackLocale;
        public String units;
        public String[] cities = new String[9];
        /**
         * Indexed by scenario, like cities; it is read for the photo landscape scenario to choose
         * which landscape to load.
         */
        public String[] forecastYears = new String[9];

        /**
         * Example: the English preset has slot 0 set to Oxford and slot 2 empty, so index 2 yields
         * New York from the defaults. An index outside 0 to 8 throws.
         */
        public String cityName(int scenarioIndex) {
            String cityName = cities[scenarioIndex];
            return cityName == null ? defaultCities[scenarioIndex] : cityName;
        }

    }
}
