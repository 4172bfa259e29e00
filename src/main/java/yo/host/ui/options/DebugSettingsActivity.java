/*
 * Builds a debug screen in code from non-persistent switches and one text field, each seeded from
 * DebugOptions when the preferences are set up. Nothing is saved while the user edits. onPause
 * copies all five values back into DebugOptions and applies the write options, so leaving or
 * backgrounding the screen is what saves.
 */
package yo.host.ui.options;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import yo.host.YoHost;
import yo.host.options.DebugOptions;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

/**
 * Debug options (shown only when debug options are on): debug panel, parallax panel, fps counter,
 * landscape locking and the server url. Values are written back when the screen pauses.
 */
public class DebugSettingsActivity extends BaseActivity {
    public DebugSettingsActivity() {
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setTitle("Debug");
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }

    public static class DebugSettingsFragment extends BaseSettingsFragment {
        /**
         * All five fields are assigned together in setupPreferences and read in onPause.
         */
        private SwitchPreferenceCompat visible;
        private SwitchPreferenceCompat parallaxPanel;
        private SwitchPreferenceCompat fpsCounter;
        private SwitchPreferenceCompat landscapesLockingDisabled;
        private EditTextPreference serverUrl;

        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            visible = addSwitch(screen, "Debug panel", DebugOptions.isPanelVisible());
            parallaxPanel = addSwitch(screen, "Parallax panel", DebugOptions.Parallax.isPanelVisible());
            fpsCounter = addSwitch(screen, "FPS counter", DebugOptions.isFpsCounter());
            landscapesLockingDisabled = addSwitch(screen, "Landscapes locking disabled", DebugOptions.isLandscapesLockingDisabled());
            serverUrl = new EditTextPreference(context);
            // Non-persistent like the switches, so the value lives only in the preference until
            // onPause writes it to DebugOptions.
            serverUrl.setPersistent(false);
            serverUrl.setTitle("Server");
            serverUrl.setText(DebugOptions.getServerUrl());
            // The summary shows the current text and updates after each edit.
            serverUrl.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            screen.addPreference(serverUrl);
            setPreferenceScreen(screen);
        }

        /**
         * Non-persistent, so SharedPreferences is never touched; checked is the starting state
         * read from DebugOptions.
         */
        private SwitchPreferenceCompat addSwitch(PreferenceScreen screen, String title, boolean checked) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(screen.getContext());
            preference.setPersistent(false);
            preference.setTitle(title);
            preference.setChecked(checked);
            screen.addPreference(preference);
            return preference;
        }

        @Override
        public void onPause() {
            super.onPause();
            // onPause can come before setupPreferences has run. Since all the fields are set
            // together, a null visible means none are set and there is nothing to save.
            if (visible == null) return;
            DebugOptions.setPanelVisible(visible.isChecked());
            DebugOptions.Parallax.setPanelVisible(parallaxPanel.isChecked());
            DebugOptions.setFpsCounter(fpsCounter.isChecked());
            DebugOptions.setLandscapesLockingDisabled(landscapesLockingDisabled.isChecked());
            DebugOptions.setServerUrl(serverUrl.getText());
            // Applied once after all five setters, so the changes are written together.
            Options.getWrite().apply();
        }
    }
}
