/*
 * Reads the current volume to check the matching row, and writes the chosen level back when a row
 * is clicked.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.calendar.Strings;

import yo.app.R;
import yo.host.options.SoundVolume;

/**
 * Sound volume of the landscape: one checked row of 0..100%.
 */
public class SoundFragment extends GuidedStepFragment {
    /**
     * The row ids are indexes into this array.
     */
    private final static int[] levels = {0, 25, 50, 75, 100};

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance(Strings.get("Sound"), null, null, ContextCompat.getDrawable(getActivity(), R.drawable.ic_volume_up_white_48dp));
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The volume is a fraction from 0 to 1; for example, 0.5 rounds to 50 and checks index 2.
        // A value off the 25-step grid, such as 0.3 giving 30, checks no row.
        int selected = Math.round(SoundVolume.getVolume() * 100);
        for (int i = 0; i < levels.length; i++) {
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id((long) i)
                    .title(levels[i] + "%")
                    .checkSetId(1)
                    .build();
            if (levels[i] == selected) {
                action.setChecked(true);
            }
            actions.add(action);
        }
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // The id is the index; for example, id 3 gives 75, which is stored as 0.75f.
        SoundVolume.setVolume(levels[(int) action.getId()] / 100f);
        super.onGuidedActionClicked(action);
    }
}
