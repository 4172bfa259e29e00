/*
 * Builds a leanback guided-step screen whose first row shows the unit system summary and whose
 * following rows show the current setting of each unit aspect, read from WeatherPrefs. Clicking a
 * row pushes either UnitSystemFragment or an AspectListFragment for one aspect. Each onStart
 * rereads the prefs into the row descriptions. Each onStop invalidates Options, first switching
 * the unit system to "custom" when the most recent of those clicks opened an aspect page, which
 * subSettingOpened tracks.
 */
package yo.tv.settings;

import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.calendar.Strings;
import rs.lib.units.UnitAspects;
import rs.lib.units.UnitNames;
import rs.lib.units.WeatherPrefs;
import rs.lib.units.WeatherPrefsEditor;
import rs.lib.util.Utils;
import yo.app.R;
import yo.app.UnitsInfo;
import yo.lib.model.repository.Options;

/**
 * Guided-step screen listing the unit system and one row per unit aspect. Row ids 2..7 map onto
 * UnitAspects.ids in order, and the click switch below relies on that same order.
 */
public class UnitsSettingsFragment  extends GuidedStepFragment {
	/**
	 * Indexed in parallel with UnitAspects.ids, so this array must be at least as long as KEYS
	 * or building the rows throws.
	 */
	private static final int[] unitIds = new int[] {2, 3, 4, 5, 6, 7};
	/**
	 * Kept so onStart can refresh the unit system summary without searching the action list.
	 */
	private GuidedAction unitSystemAction;
	/**
	 * True after an aspect row was clicked, false after the unit system row; only
	 * invalidateUnitOptions reads it.
	 */
	private boolean subSettingOpened = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		String title = Strings.get("Units");
		String breadcrumb = getString(R.string.app_name);
		Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
		return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
		// The localized text is cut at its last colon and trimmed, so "Unit system:" becomes "Unit
		// system"; a text without a colon is only trimmed.
		String label = "Unit system:";
		label = Strings.get(label);
		int i = label.lastIndexOf(":");
		if (i != -1) {
			label = label.substring(0, i);
		}
		label = label.trim();
		String description = getUnitSystemLabel();
		GuidedAction action = new GuidedAction.Builder(getActivity())
				.id(1)
				.title(Strings.get(label))
				.description(description)
				.build();
		// This row is added first, at index 0, which updateDescriptions relies on when it writes
		// aspect rows from index 1.
		unitSystemAction = action;
		actions.add(action);

		WeatherPrefsEditor prefs = WeatherPrefs.getInstance().getUnits();
		for (i = 0; i < UnitAspects.ids.length; i++) {
			int actionId = unitIds[i];
			label = UnitAspects.titles[i];
			String key = UnitAspects.ids[i];
			// The pressureLevel aspect shows "Sea level" when the stored level equals "sea" and
			// "Location level" otherwise; every other aspect shows the display name of its stored
			// unit.
			description = Utils.areEqual(key, "pressureLevel") ? Strings.get(Utils.areEqual(prefs.getPressureLevel(), "sea")? "Sea level" : "Location level") : Strings.get(UnitNames.getName(prefs.getUnit(key)));
            action = new GuidedAction.Builder(getActivity())
					.id(actionId)
					.title(Strings.get(label))
					.description(description)
					.build();
			actions.add(action);
		}
		super.onCreateActions(actions, savedInstanceState);
	}

	@Override
	public void onGuidedActionClicked(GuidedAction action) {
		FragmentManager fm = getFragmentManager();
		// Each aspect row id is tied here to a fixed aspect id string, independent of the order of
		// UnitAspects.ids; super is called for every row, matched or not.
		switch ((int)action.getId()) {
			case 1:
				// Cleared so that stopping after the unit system page does not overwrite the
				// chosen system with "custom".
				subSettingOpened = false;
				GuidedStepFragment.add(fm, new UnitSystemFragment());
				break;
			case 2:
				openSettingPage("temperature");
				break;
			case 3:
				openSettingPage("wind_speed");
				break;
			case 4:
				openSettingPage("pressure");
				break;
			case 5:
				openSettingPage("pressureLevel");
				break;
			case 6:
				openSettingPage("distance");
				break;
			case 7:
				openSettingPage("rain_rate");
				break;
		}
		super.onGuidedActionClicked(action);
	}

	/**
	 * Opens the option list for one aspect, passing its id in the arguments under
	 * AspectListFragment.aspectIdKey, and marks that an aspect page was opened.
	 */
	private void openSettingPage(String aspectId) {
		subSettingOpened = true;
		FragmentManager fm = getFragmentManager();
		Bundle args = new Bundle();
		args.putString(AspectListFragment.aspectIdKey, aspectId);
		AspectListFragment fragment = new AspectListFragment();
		fragment.setArguments(args);
		GuidedStepFragment.add(fm, fragment);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs each time the screen starts, including on return from a sub page, so values changed
		// there show up; unitSystemAction must already have been set by onCreateActions.
		String label = getUnitSystemLabel();
		unitSystemAction.setDescription(label);
		updateDescriptions(WeatherPrefs.getInstance().getUnits());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Options are invalidated every time this screen stops; the unit system is marked "custom"
		// only after a unit aspect page has been opened.
		invalidateUnitOptions();
	}

	private String getUnitSystemLabel() {
		return UnitsInfo.getSummary();
	}

	/**
	 * Options is invalidated on every stop, whether or not anything was changed.
	 */
	private void invalidateUnitOptions() {
		WeatherPrefs weatherPrefs = WeatherPrefs.getInstance();
		if (subSettingOpened) weatherPrefs.setUnitSystem("custom").apply();
		Options.getWrite().invalidate();
	}

	private void updateDescriptions(WeatherPrefsEditor prefs) {
		List<GuidedAction> actions = getActions();
		for (int i = 0; i < UnitAspects.ids.length; i++) {
			String key = UnitAspects.ids[i];
			String label = Utils.areEqual(key, "pressureLevel") ? Strings.get(Utils.areEqual(prefs.getPressureLevel(), "sea")? "Sea level" : "Location level") : Strings.get(UnitNames.getName(prefs.getUnit(key)));
			// Aspect i is written to row i + 1 because row 0 is the unit system row; for example
			// the first aspect updates actions.get(1).
			actions.get(i + 1).setDescription(label);
		}
	}
}
