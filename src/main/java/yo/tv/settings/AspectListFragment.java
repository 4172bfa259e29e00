/*
 * Shows a single-choice list of options for one unit aspect and writes the choice back to the
 * weather preferences when the screen stops. The aspect id comes from the fragment arguments.
 * onCreateActions builds the option array, and each row's action id is its index in that array, so
 * a click maps straight back to an option string. onStart re-reads the stored value and checks its
 * row. A click records the new value and sets a changed flag, and onStop saves only when that flag
 * is set. The pressureLevel aspect has its own fixed options, getter and setter throughout.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import rs.lib.calendar.Strings;
import rs.lib.units.AspectPrefs;
import rs.lib.units.UnitAspects;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;
import rs.lib.util.Utils;

import yo.app.R;

public class AspectListFragment extends GuidedStepFragment {

    /**
     * Argument key that callers must fill with the aspect id; onCreateActions reads the id from
     * it.
     */
    public static String aspectIdKey = "aspectId";
    /**
     * Option ids in row order; a row's action id is its index in this array.
     */
    private String[] aspectValues;
    private String selectedValue;
    /**
     * Set by a click and cleared in onStart, so only a choice made since the last start gets
     * saved.
     */
    private boolean changed = false;
    private String aspectId;
    private final static String[] unitSystems = {"us", "metric", "uk", "finland", "russia"};

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Uses aspectId, which onCreateActions has set already, because the leanback guided step
        // fragment builds its actions before the guidance view.
        String name = UnitAspects.getName(aspectId);
        String title = Strings.get(name);
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        aspectId = getArguments().getString(aspectIdKey);
        WeatherPrefsEditor weatherPrefs = WeatherPrefs.getInstance().getUnits();

        boolean isPressureLevel = Utils.areEqual(aspectId, "pressureLevel");
        if (isPressureLevel) {
            selectedValue = weatherPrefs.getPressureLevel();
            // Pressure level uses a fixed pair of options instead of options from AspectPrefs.
            aspectValues = new String[] {"sea", "location"};

        } else {
            selectedValue = weatherPrefs.getUnit(aspectId);
            Map<String, Object> values = AspectPrefs.getInstance().getOptions(aspectId);
            // Row order follows the key order of the map that getOptions returns.
            aspectValues = new String[values.size()];
            values.keySet().toArray(aspectValues);
        }

        for(int i = 0; i < aspectValues.length; i++) {
            String typeId = aspectValues[i];
            String label;
            if (Utils.areEqual(aspectId, "pressureLevel")) {
                // Pressure level rows get fixed localized captions; other rows use the unit name
                // of the option id.
                label = Strings.get("sea".equals(typeId) ? "Sea level" : "Location level");
            }
            else {
                label = UnitNames.getName(typeId);
            }
            // All rows share check set 1, so checking one row unchecks the others and the list
            // stays single-choice.
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id((long)i)
                    .title(label)
                    .checkSetId(1)
                    .build();
            // If the stored value matches no option, no row is checked here; onStart then falls
            // back to row 0.
            if (Utils.areEqual(typeId, selectedValue)) {
                action.setChecked(true);
            }
            actions.add(action);
        }

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        int index  = (int)id;
        selectedValue = aspectValues[index];
        changed = true;
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears changed so that re-checking the stored row below does not count as a user choice.
        changed = false;
        WeatherPrefsEditor weatherPrefs = WeatherPrefs.getInstance().getUnits();
        if (Utils.areEqual(aspectId, "pressureLevel")) {
            selectedValue = weatherPrefs.getPressureLevel();
        }
        else {
            selectedValue = weatherPrefs.getUnit(aspectId);
        }
        int i = Arrays.asList(aspectValues).indexOf(selectedValue);
        if (i == -1) {
            // A stored value that is not in the list gives index -1, which becomes 0, so the first
            // row is checked.
            i = 0;
        }
        GuidedAction action = getActions().get(i);
        action.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop covers leaving by back and by any other navigation.
        saveAspect();
    }

    private void saveAspect() {
        // Nothing is written unless a row was clicked since onStart.
        if (!changed) return;

        // The edit goes into the custom unit system and is applied before custom is made active,
        // so changing one aspect switches the whole selection to custom.
        WeatherPrefsEditor weatherPrefs = WeatherPrefs.getInstance().getEditor("custom");
        if (Utils.areEqual(aspectId, "pressureLevel")) {
            weatherPrefs.setPressureLevel(selectedValue);
        } else {
            weatherPrefs.setUnit(aspectId, selectedValue);
        }
        weatherPrefs.apply();
        WeatherPrefs.getInstance().setUnitSystem("custom");
    }
}
