/*
 * Lets the user pick a unit system from a fixed list and makes it active when the screen stops.
 * Rows come from the unitSystems array, each with its array index as the action id and the title
 * of that system's editor as its label. A click records the id, onStart re-checks the active
 * system, and onStop saves whatever is selected.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.Arrays;
import java.util.List;

import rs.lib.calendar.Strings;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;
import rs.lib.util.Utils;

import yo.app.R;

public class UnitSystemFragment extends GuidedStepFragment {

    private String selectedUnitSystem;
    /**
     * Row order and action ids follow this array.
     */
    private final static String[] unitSystems = {"us", "metric", "uk", "finland", "russia"};

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String name = "Unit system:";
        String title = Strings.get(name);
        // Cuts the localized label at its last colon; for example, "Unit system:" becomes "Unit
        // system".
        int j = title.lastIndexOf(":");
        if (j != -1) title = title.substring(0, j);
        title.trim();
        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance(Strings.get(title), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        selectedUnitSystem = WeatherPrefs.getInstance().getUnits().getId();

        for(int i = 0; i < unitSystems.length; i++) {
            String typeId = unitSystems[i];
            WeatherPrefsEditor unitSystem = WeatherPrefs.getInstance().getEditor(typeId);
            String label = Strings.get(unitSystem.getTitle());
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id((long)i)
                    .title(label)
                    .checkSetId(1)
                    .build();
            if (Utils.areEqual(typeId, selectedUnitSystem)) {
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
        selectedUnitSystem = unitSystems[index];
        super.onGuidedActionClicked(action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the active system on each start; a system outside the list falls back to
        // checking the first row.
        selectedUnitSystem = WeatherPrefs.getInstance().getUnits().getId();
        int i = Arrays.asList(unitSystems).indexOf(selectedUnitSystem);
        if (i == -1) {
            i = 0;
        }
        GuidedAction action = getActions().get(i);
        action.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves on every stop, even without a click; the value is then the id read in onStart.
        saveUnitSystem();
    }

    private void saveUnitSystem() {
        WeatherPrefs.getInstance().setUnitSystem(selectedUnitSystem);
    }
}
