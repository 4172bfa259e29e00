/*
 * Builds a screen of seven switches from NotificationPrefs and writes them back. The switches are
 * created in setupPreferences and keep their state only in memory. onPause copies every switch
 * into NotificationPrefs and then calls Options.getWrite().apply(), so leaving or covering the
 * screen is what saves the values.
 */
package yo.host.ui.options;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.calendar.Strings;

import yo.host.YoHost;
import yo.host.options.NotificationPrefs;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

/**
 * Notification options: the status bar notification (temperature in the status bar), weather
 * alerts and landscape news. Values are written back when the screen pauses.
 */
public class NotificationSettingsActivity extends BaseActivity {
    public NotificationSettingsActivity() {
        // No layout is set in setupContent; the fragment is placed under android.R.id.content.
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setTitle(Strings.get("Notifications"));
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }

    /**
     * The seven fields are assigned together in setupPreferences, and onPause relies on that.
     */
    public static class NotificationSettingsFragment extends BaseSettingsFragment {
        private SwitchPreferenceCompat enabled;
        private SwitchPreferenceCompat temperature;
        private SwitchPreferenceCompat forecast;
        private SwitchPreferenceCompat lockScreen;
        private SwitchPreferenceCompat rain;
        private SwitchPreferenceCompat temperatureLeap;
        private SwitchPreferenceCompat landscapes;

        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            // The order of these calls is the order of the rows on the screen.
            enabled = addSwitch(screen, "Temperature in Status Bar", NotificationPrefs.isEnabled());
            temperature = addSwitch(screen, "Temperature", NotificationPrefs.isTemperatureEnabled());
            forecast = addSwitch(screen, "Weather forecast", NotificationPrefs.isForecastEnabled());
            lockScreen = addSwitch(screen, "Lock screen", NotificationPrefs.isLockScreenEnabled());
            rain = addSwitch(screen, "Rain", NotificationPrefs.isRainEnabled());
            temperatureLeap = addSwitch(screen, "Temperature change", NotificationPrefs.isTemperatureLeapEnabled());
            landscapes = addSwitch(screen, "New landscapes", NotificationPrefs.isLandscapeNotificationsEnabled());
            setPreferenceScreen(screen);
        }

        private SwitchPreferenceCompat addSwitch(PreferenceScreen screen, String title, boolean checked) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(screen.getContext());
            // Not persistent, so the preference never stores its own value; onPause is the only
            // place the choices are saved.
            preference.setPersistent(false);
            preference.setTitle(Strings.get(title));
            preference.setChecked(checked);
            screen.addPreference(preference);
            return preference;
        }

        @Override
        public void onPause() {
            super.onPause();
            // enabled is null only before setupPreferences has run, and then every switch is null,
            // so one check guards all seven reads.
            if (enabled == null) return;
            NotificationPrefs.setEnabled(enabled.isChecked());
            NotificationPrefs.setTemperatureEnabled(temperature.isChecked());
            NotificationPrefs.setForecastEnabled(forecast.isChecked());
            NotificationPrefs.setLockScreenEnabled(lockScreen.isChecked());
            NotificationPrefs.setRainEnabled(rain.isChecked());
            NotificationPrefs.setTemperatureLeapEnabled(temperatureLeap.isChecked());
            NotificationPrefs.setLandscapeNotificationsEnabled(landscapes.isChecked());
            // Called once after all seven setters, so the writes are applied together.
            Options.getWrite().apply();
        }
    }
}
