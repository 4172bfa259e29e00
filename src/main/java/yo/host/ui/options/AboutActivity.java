/*
 * Builds a one-row preference screen in code: the row's title is the application label, and its
 * summary is the localized word for Version followed by the installed versionName.
 */
package yo.host.ui.options;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.calendar.Strings;

import yo.host.YoHost;
import yo.lib.android.BaseActivity;

/**
 * About screen: the application's name and installed version.
 */
public class AboutActivity extends BaseActivity {
    public AboutActivity() {
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Only the title is set here; the content is the AboutFragment returned by createFragment.
        setTitle(Strings.get("About"));
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new AboutFragment();
    }

    public static class AboutFragment extends BaseSettingsFragment {
        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            Preference version = new Preference(context);
            // Non-persistent, so this display-only row stores nothing in SharedPreferences.
            version.setPersistent(false);
            version.setTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            String versionName;
            try {
                // Flags 0 ask for no extra package details; only versionName is read.
                versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // NameNotFoundException is caught here rather than passed out of setupPreferences.
                versionName = null;
            }
            version.setSummary(Strings.get("Version") + " " + versionName);
            screen.addPreference(version);
            setPreferenceScreen(screen);
        }
    }
}
