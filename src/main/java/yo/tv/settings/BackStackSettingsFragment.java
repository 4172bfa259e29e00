/*
 * Base for leanback guided-step settings pages that report whether they are available and can pop
 * the fragment back stack, doing so only when hosted by TvSettingsActivity.
 */
package yo.tv.settings;

import android.app.Activity;
import android.app.FragmentManager;

import androidx.leanback.app.GuidedStepFragment;

public abstract class BackStackSettingsFragment extends GuidedStepFragment {

    public abstract boolean isAvailable();

    protected void popToPreviousSettings() {
        Activity activity = getActivity();
        if (!(activity instanceof TvSettingsActivity)) return;
        TvSettingsActivity tvSettings = (TvSettingsActivity) activity;
        FragmentManager fm = tvSettings.getFragmentManager();
        fm.popBackStack();
    }
}
