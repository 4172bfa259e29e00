/*
 * Runs the units settings screen, where the user picks a preset unit system or sets each
 * measurement aspect on its own. A preset chosen in the dialog loads that system's editor values
 * into the per-aspect lists and summaries. The first change to any single list while a preset is
 * active copies every current list value into the "custom" editor and switches to custom, so
 * custom starts from the preset shown. Nothing is saved until onPause, which stores the current
 * system id and applies the custom editor.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

import rs.lib.calendar.Strings;
import rs.lib.units.AspectPrefs;
import rs.lib.units.UnitAspects;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;

public class  UnitsSettingsActivity extends BaseActivity {
    /**
     * The order must match the dialog titles built in getUnitSystemTitles, because the selected
     * position indexes this array.
     */
    private static final String[] unitSystemIds = { "us", "metric", "uk", "finland", "russia" };

    public UnitsSettingsActivity() {
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle bundle) {
        setTitle(Strings.get("Units"));
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new UnitsSettingsFragment();
    }

    public static class UnitsSettingsFragment extends BaseSettingsFragment {
        private String currentUnitSystem;
        
        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if(preferences.getAll().get("temperature") instanceof Boolean) {
                // a boolean value stored under this key is dropped
                preferences.edit().remove("temperature").apply();
            }
            // Inflation happens after the cleanup above, so the inflated preferences never see the
            // removed value.
            addPreferencesFromResource(R.xml.units_settings);

            Preference preference = findPreference("unit_system");

            String title = Strings.get("Unit system:");
            // The label is cut at its last colon and trimmed: "Unit system:" becomes "Unit
            // system", and a translation with no colon is only trimmed.
            int index = title.lastIndexOf(":");
            if (index != -1) {
                title = title.substring(0, index);
            }
            title = title.trim();

            preference.setTitle(title);

            WeatherPrefsEditor editor = WeatherPrefs.getInstance().getUnits();
            // currentUnitSystem starts as the id of the active editor and changes later through
            // the dialog or through a per-aspect edit.
            currentUnitSystem = editor.getId();
            preference.setSummary(Strings.get(editor.getTitle()));
            preference.setOnPreferenceClickListener(preference1 -> onUnitSystemClick(preference1));

            setupAspectPreferences();
        }

        private boolean onUnitSystemClick(Preference preference) {
            showUnitSystemDialog();
            // Returns false after opening the dialog, so the click is not reported as consumed.
            return false;
        }

        private void showUnitSystemDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Each dialog row is one unit system title; tapping row i sends i to
            // onUnitSystemSelected and closes the dialog.
            builder.setItems(getUnitSystemTitles(), (di, i) -> onUnitSystemSelected( di, i));
            AlertDialog dialog = builder.create();
            dialog.show();

        }

        private void onUnitSystemSelected(DialogInterface di, int i) {
            // i indexes unitSystemIds directly; for example, row 1 selects "metric".
            String unitSystemId = unitSystemIds[i];
            selectUnitSystem(unitSystemId);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Refreshes the lists from the stored units each time the screen starts.
            updatePreferencesFromUnits(WeatherPrefs.getInstance().getUnits());
        }

        @Override
        public void onPause() {
            // Saves before calling the superclass, so the state is written even if the screen does
            // not come back.
            saveUnitsState();
            super.onPause();
        }

        /**
         * Changes only the on-screen values and currentUnitSystem; the choice is stored in onPause
         * through saveUnitsState.
         */
        private void selectUnitSystem(String unitSystemId) {
            currentUnitSystem = unitSystemId;
            WeatherPrefsEditor editor = WeatherPrefs.getInstance().getEditor(unitSystemId);
            updatePreferencesFromUnits(editor);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            String key = preference.getKey();

            WeatherPrefsEditor editor = WeatherPrefs.getInstance().getEditor("custom");
            // On the first edit made while a preset is active, every list's current value is
            // copied into the custom editor; the aspect being changed still holds its old value
            // here and is overwritten just below.
            if (!Utils.areEqual(currentUnitSystem, "custom")) {
                applyCustomUnits();
                Preference unitSystemPref = findPreference("unit_system");
                unitSystemPref.setSummary(Strings.get(editor.getTitle()));
            }

            currentUnitSystem = "custom";

            ListPreference listPreference = (ListPreference) preference;
            // Finds the new value among the entry values to show the matching label; for the
            // pressure entry, "location" is at index 1 and shows "Location level".
            int index = ArrayUtils.indexOf(listPreference.getEntryValues(), newValue);
            preference.setSummary(listPreference.getEntries()[index]);

            // The pressure entry was given the key pressure_level, so it uses its own setter;
            // every other key is an aspect id passed to setUnit.
            if ("pressure_level".equals(key)) {
                editor.setPressureLevel((String) newValue);
            } else {
                editor.setUnit(key, (String) newValue);
            }
            // Returning true lets the list store the new value.
            return true;
        }

        private void applyCustomUnits() {
            WeatherPrefsEditor editor = WeatherPrefs.getInstance().getEditor("custom");

            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                // The pressure entry no longer carries the "pressureLevel" key after
                // setupPressureLevelPreference, so it is read by PRESSURE_LEVEL at the end
                // instead.
                if (Utils.areEqual("pressureLevel", aspectId)) continue;
                ListPreference aspectPreference = (ListPreference) findPreference(aspectId);
                String value = aspectPreference.getValue();
                editor.setUnit(aspectId, value);
            }
            editor.setPressureLevel(((ListPreference)findPreference(UnitsSettingsActivity.UnitsSettingsFragment.PRESSURE_LEVEL)).getValue());
        }


        private void setupAspectPreferences() {
            PreferenceCategory category = (PreferenceCategory) findPreference("aspects");

            Preference preference = category;
            preference.setTitle(Strings.get("Units"));

            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                // Entries are looked up inside the "aspects" category; the pressure entry is set
                // up separately and given a new key there.
                ListPreference aspectPreference = (ListPreference) category.findPreference(aspectId);
                if (Utils.areEqual(aspectId, "pressureLevel")) {
                    setupPressureLevelPreference(aspectPreference);
                    continue;
                }

                AspectPrefs aspectPrefs = AspectPrefs.getInstance();
                // values are the option map's keys in its iteration order, and titles is filled in
                // that same order, so entries[j] labels entryValues[j].
                Map<String, Object> options = aspectPrefs.getOptions(aspectId);
                String[] values = new String[options.size()];
                options.keySet().toArray(values);
                String[] titles = new String[options.size()];
                for (int j = 0; j < values.length; j++) {
                    titles[j] = UnitNames.getName(values[j]);
                }
                aspectPreference.setEntries(titles);
                aspectPreference.setEntryValues(values);
                aspectPreference.setOnPreferenceChangeListener(this);

                preference = aspectPreference;
                // UnitAspects.titles[i] is taken as the title of UnitAspects.ids[i], position by
                // position.
                preference.setTitle(Strings.get(UnitAspects.titles[i]));
            }
        }

        private void saveUnitsState() {
            // The chosen system id is stored, and the custom editor is applied every time, even
            // while a preset is selected.
            WeatherPrefs.getInstance().setUnitSystem(currentUnitSystem);
            WeatherPrefs units = WeatherPrefs.getInstance();
            WeatherPrefsEditor editor = units.getEditor("custom");
            editor.apply();
        }

        private void updatePreferencesFromUnits(WeatherPrefsEditor editor) {

            for (int i = 0; i < UnitAspects.ids.length; i++) {
                String aspectId = UnitAspects.ids[i];
                ListPreference aspectPreference = (ListPreference) findPreference(aspectId);
                // The pressure entry is skipped here and set by setPressureLevel after the loop.
                if (Utils.areEqual(aspectId, "pressureLevel")) continue;
                String unitId = editor.getUnit(aspectId);
                aspectPreference.setValue(unitId);
                int index = aspectPreference.findIndexOfValue(unitId);
                // Fails loudly when the editor's unit is not among the list's options, instead of
                // showing a wrong summary.
                if (index == -1) throw new RuntimeException("unitIndex = -1, unitId=" + unitId + ", aspectId=" + aspectId);
                CharSequence[] titles = aspectPreference.getEntries();
                aspectPreference.setSummary(Strings.get(titles[index].toString()));
            }

            setPressureLevel(editor.getPressureLevel());

            Preference unitSystemPref = findPreference("unit_system");
            unitSystemPref.setSummary(Strings.get(editor.getTitle()));

        }

        private void setupPressureLevelPreference(ListPreference preference) {
            // The pressure setting always offers exactly two values, sea and location, with
            // matching localized titles.
            String[] values = new String[]{"sea", "location"};
            String[] titles = new String[]{Strings.get("Sea level"), Strings.get("Location level")};
             preference.setEntries(titles);
            preference.setEntryValues(values);
            preference.setOnPreferenceChangeListener(this);

            // Renaming the key here is why the other methods look up this entry by PRESSURE_LEVEL
            // rather than by its aspect id.
            preference.setKey(PRESSURE_LEVEL);
            preference.setTitle(Strings.get(Strings.get("Display pressure for")));
        }

        private void setPressureLevel(String pressureLevel) {
            ListPreference preference = (ListPreference) findPreference(PRESSURE_LEVEL);
            preference.setValue(pressureLevel);
            // Any value other than "sea", including null, is summarized as "Location level".
            preference.setSummary(Strings.get("sea".equals(pressureLevel) ? "Sea level" : "Location level"));
        }

        private static final String PRESSURE_LEVEL = "pressure_level";

    }

    /**
     * Builds the dialog titles in unitSystemIds order from each system's editor title, so row i
     * matches unitSystemIds[i].
     */
    private static String[] getUnitSystemTitles() {
        String[] titles = new String[unitSystemIds.length];
        for(int i = 0; i < unitSystemIds.length; ++i) {
            String unitSystemId = unitSystemIds[i];
            titles[i] = Strings.get(WeatherPrefs.getInstance().getEditor(unitSystemId).getTitle());
        }
        return titles;
    }


}
