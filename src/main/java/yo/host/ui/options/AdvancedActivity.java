/*
 * Shows two non-persistent entries built in code. Tapping either one sets a result code and closes
 * the screen, leaving the action to the caller that started it.
 */
package yo.host.ui.options;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.calendar.Strings;

import yo.host.YoHost;
import yo.lib.android.BaseActivity;

/**
 * Advanced entries that the main screen carries out itself: the screen finishes with result code 5
 * (send a report) or 8 (add a widget, through the widget picker), which SettingsActivity passes up.
 */
public class AdvancedActivity extends BaseActivity {
    public AdvancedActivity() {
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setTitle(Strings.get("Advanced"));
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedFragment();
    }

    public static class AdvancedFragment extends BaseSettingsFragment {
        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            addEntry(screen, "report", Strings.get("Report issue"));
            addEntry(screen, "widget", Strings.get("Add widget to Home Screen"));
            setPreferenceScreen(screen);
        }

        /**
         * The fragment itself is the click listener, and setPersistent(false) keeps the keys out
         * of SharedPreferences; onPreferenceClick tells the entries apart by their key.
         */
        private void addEntry(PreferenceScreen screen, String key, String title) {
            Preference preference = new Preference(screen.getContext());
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setTitle(title);
            preference.setOnPreferenceClickListener(this);
            screen.addPreference(preference);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Any key other than 'report' gives 8, so a new entry added here would also finish
            // with 8 unless this mapping changes.
            int resultCode = "report".equals(preference.getKey()) ? 5 : 8;
            // The result must be set before finish() so the caller receives it; no data Intent is
            // attached.
            getActivity().setResult(resultCode);
            getActivity().finish();
            return true;
        }
    }
}
