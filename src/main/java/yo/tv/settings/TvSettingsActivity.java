/*
 * Hosts the TV settings screens, adding the root SettingsFragment once the host loader calls back.
 * Back presses go through the current guided step, so a settings fragment can take them over with
 * a dialog.
 */
package yo.tv.settings;

import android.app.Activity;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepFragment;

import yo.host.YoHost;

public class TvSettingsActivity extends Activity {
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle saved = savedInstanceState;
        // The fragment is added in a callback, so onDestroy sets a flag that stops it being added
        // to a finished activity.
        YoHost.getInstance().requestLoader.load(() -> addSettingsFragment(saved));
    }

    private void addSettingsFragment(Bundle savedInstanceState) {
        if (destroyed) return;

        // On recreation the fragment manager restores the existing stack, so the root is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            GuidedStepFragment.addAsRoot(this, new SettingsFragment(), android.R.id.content);
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        GuidedStepFragment fragment = GuidedStepFragment.getCurrentGuidedStepFragment(getFragmentManager());
        if (fragment == null) {
            super.onBackPressed();
            return;
        }
        // A BackStackSettingsFragment whose isAvailable returns true has shown a dialog, and it
        // consumes the back press.
        if ((fragment instanceof BackStackSettingsFragment) && ((BackStackSettingsFragment)fragment).isAvailable()) return;
        super.onBackPressed();
    }
}
