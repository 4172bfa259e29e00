/*
 * A leanback guided step with only a title, a description and one OK action.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.calendar.Strings;

/**
 * Shown when the system Daydream screen could not be opened: says so, and OK goes back.
 */
public class DaydreamErrorFragment extends GuidedStepFragment {

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // Title "Daydream" and description "Error", with no breadcrumb and no icon.
        return new GuidanceStylist.Guidance(Strings.get("Daydream"), Strings.get("Error"), null, null);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        actions.add(new GuidedAction.Builder(getActivity())
                .id(GuidedAction.ACTION_ID_OK)
                .title(Strings.get("OK"))
                .build());
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Any action click pops the back stack; since OK is the only action, that is the one way
        // out. The fragment must have been added to the back stack for this to leave it.
        getFragmentManager().popBackStack();
    }
}
