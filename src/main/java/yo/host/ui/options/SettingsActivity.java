/*
 * Runs the app's main settings screen: SettingsFragment inflates R.xml.settings, gives each entry
 * a localized title, and in every onResume decides which entries are visible and attaches itself
 * as their click listener. A click either closes the screen with a result code for the caller (9,
 * 1 or 10), opens a sub-screen, or opens one of three sub-screens for a result under request codes
 * 1, 2 and 3. onActivityResult passes only selected result codes from those three back up by
 * finishing this screen too. The parallax switch, full-screen switch and sound level are read from
 * stored options in onResume and written back in onPause.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.DebugLog;
import rs.lib.android.util.PackageUtils;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;

import yo.app.UnitsInfo;
import yo.app.R;
import yo.activity.launch.Intents;
import yo.activity.launch.UnitsSettingsSnapshot;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.BuildDefaults;
import yo.host.settings.HostModel;
import yo.host.options.DebugOptions;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundVolume;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;
import yo.wallpaper.WallpaperSettingsActivityForApp;

public class SettingsActivity extends BaseActivity {
    private static String mainFragmentTag = "mainFragment";

    public SettingsActivity() {
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle bundle) {
        // When the lookup returns exactly "Options", the title falls back to the English word
        // "Settings"; any other text is used as is.
        String title = Strings.get("Options");
        if (title.equals("Options")) {
            title = "Settings";
        }
        setTitle(title);
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected androidx.fragment.app.Fragment createFragment(android.os.Bundle savedInstanceState) {
        return new SettingsFragment();
    }

    public static class SettingsFragment extends BaseSettingsFragment {
        private Preference debugPreference;

        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            // Every key looked up below must exist in this resource; only full_screen is
            // null-checked here, so removing any other key from the XML makes the matching line
            // throw.
            addPreferencesFromResource(R.xml.settings);

            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference preference = findPreference("download_new_version");
            preference.setTitle(Strings.get("Download new version!"));
            preference.setSummary(Strings.get("You need to update YoWindow"));

            preference = findPreference("get_full_version");
            preference.setTitle(Strings.get("Get Full Version"));

            String nl = ". ";
            // Builds "No ads. Remove limitations." from two looked-up pieces joined by ". " plus a
            // final period, then looks up the whole sentence once more.
            preference.setSummary(Strings.get(Strings.get("No ads") + nl + Strings.get("Remove limitations") + "."));

            // units group
            preference = findPreference("units");
            preference.setTitle(Strings.get("Units"));

            // notification
            preference = findPreference("notification");
            preference.setTitle(Strings.get("Notifications"));
            preference.setSummary(Strings.get("Temperature in Status Bar"));

            // alarm clock
            preference = findPreference("alarm_clock");
            preference.setTitle(Strings.get("Alarm Clock"));
            preference.setSummary(Strings.get("Wake up with YoWindow"));

            preference = findPreference("sound");
            preference.setTitle(Strings.get("Sound"));

            preference = findPreference("view");
            preference.setTitle(Strings.get("View"));

            preference = findPreference("parallax_effect");
            preference.setTitle(Strings.get("Parallax effect"));
            preference.setSummary(Strings.get("An illusion of 3D space when you tilt the device"));

            preference = findPreference("full_screen");
            if (preference != null)
                preference.setTitle(Strings.get("Full Screen"));

            preference = findPreference("wallpaper");
            // Only "Wallpaper" is localized; the "Android " prefix stays literal in every
            // language.
            preference.setTitle("Android " + Strings.get("Wallpaper"));

            preference = findPreference("dream");
            preference.setTitle(Strings.get("Daydream"));

            preference = findPreference("more");
            preference.setTitle(Strings.get("More"));

            preference = findPreference("advanced");
            preference.setTitle(Strings.get("Advanced"));

            preference = findPreference("about");
            preference.setTitle(Strings.get("About"));

            preference = findPreference("rate");
            preference.setTitle(Strings.get("Rate YoWindow"));

            preference = findPreference("widgets");
            preference.setTitle(Strings.get("Widgets"));

            preference = findPreference("weather");
            preference.setTitle(Strings.get("Weather"));

            preference = findPreference("subscription_settings");
            preference.setTitle(Strings.get("Subscription"));
       }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("download_new_version".equalsIgnoreCase(key)) {
                // Result code 9 goes back to whatever started this activity, and the screen closes
                // at once.
                getActivity().setResult(9);
                getActivity().finish();
                return true;
            }
            if ("get_full_version".equalsIgnoreCase(key)) {
                // get_full_version and subscriptions (below) both report result code 1 to the
                // caller.
                getActivity().setResult(1);
                getActivity().finish();
                return true;
            }
            if ("subscriptions".equalsIgnoreCase(key)) {
                getActivity().setResult(1);
                getActivity().finish();
                return true;
            }
            if ("subscription_settings".equalsIgnoreCase(key)) {
                // Intents.createIntent builds the intent for the subscription settings screen; no
                // flags are added here.
                startActivity(Intents.createIntent(getActivity()));
                return true;
            }
            if ("units".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), UnitsSettingsActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing instance of the target in this task is
                // brought forward and the activities above it are cleared instead of stacking a
                // second copy.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            if ("notification".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            if ("alarm_clock".equalsIgnoreCase(key)) {
                AlarmListActivity.start(getActivity());
                return true;
            }
            if ("wallpaper".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WallpaperSettingsActivityForApp.class);
                // Passes the "inApp" extra as true to the wallpaper settings screen.
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 3 is matched by case 3 in onActivityResult, which forwards result
                // code 7.
                startActivityForResult(intent, 3);
                return true;
            }
            if ("widgets".equalsIgnoreCase(key)) {
                startActivity(new Intent(getActivity(), WidgetSettingsActivity.class));
                return true;
            }
            if ("dream".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DreamSettingsActivityForApp.class);
                intent.putExtra("inApp", true);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The daydream screen is opened only when PackageUtils.canResolve allows it.
                // Otherwise the click is still consumed and nothing happens.
                if (PackageUtils.canResolve(getActivity(), intent)) startActivityForResult(intent, 2);
                return true;
            }
            if ("debug".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            if ("rate".equalsIgnoreCase(key)) {
                // Result code 10 is handed back to the caller and this screen closes.
                getActivity().setResult(10);
                getActivity().finish();
                return true;
            }
            if ("advanced".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 1 is matched by case 1 in onActivityResult, which forwards result
                // codes 5 and 8.
                startActivityForResult(intent, 1);
                return true;
            }
            if ("weather".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            }
            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results that arrive before the hosting BaseActivity reports isReady are dropped
            // entirely.
            if (!((BaseActivity)getActivity()).isReady()) return;
            switch(requestCode) {
                // advanced settings
                case 1:
                    // Only these codes close this screen with the same code; for example, advanced
                    // returning 5 makes this activity finish with 5, while any other code leaves
                    // it open.
                    if (resultCode == 5 || resultCode == 8) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
                // daydream settings
                case 2:
                    if (resultCode == 6) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
                // wallpaper settings
                case 3:
                    if (resultCode == 7) {
                        getActivity().setResult(resultCode);
                        getActivity().finish();
                    }
                    break;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Visibility and listeners are recomputed on every resume, so they follow remote
            // config and purchase state changes made while another screen was in front.
            RemoteConfigController controller = YoHost.getInstance().getRemoteConfigController();
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            Preference preference = findPreference("download_new_version");
            DebugLog.logDebug("SettingsActivity.onResume(), remoteConfig.isNewReleaseAvailable()=" + controller.isReleaseUpdateAvailable() + ", release_version_code=" + controller.getConfigString("release_version_code"));
            // When an update is available the entry gets the click listener; otherwise it is
            // hidden.
            if (controller.isReleaseUpdateAvailable()) {
                preference.setOnPreferenceClickListener(this);
            } else {
                if (preference != null) {
                    preference.setVisible(false);
                }
            }

            preference = findPreference("get_full_version");
            // The full-version entry is clickable only while canBuyFullVersion holds; otherwise it
            // is hidden.
            if (YoHost.getInstance().getModel().getWidgets().canBuyFullVersion()) {
                preference.setOnPreferenceClickListener(this);
            } else {
                if (preference != null) {
                    preference.setVisible(false);
                }
            }

            // Whether this snapshot is null decides which of the two subscription entries below is
            // shown.
            UnitsSettingsSnapshot snapshot = Intents.createLauncher();
            boolean subscribed = YoHost.getInstance().getModel().getWidgets().isSubscriptionEnabled();
            boolean debug = DebugFlags.enabled;
            // preference still points at get_full_version here, so an active subscription hides it
            // even when canBuyFullVersion is true.
            if (subscribed) {
                preference.setVisible(false);
            }

            preference = findPreference("subscriptions");
            preference.setOnPreferenceClickListener(this);
            // With a subscription, exactly one of subscriptions (snapshot null) and
            // subscription_settings (snapshot present) is visible; without one, both are hidden.
            preference.setVisible(subscribed && snapshot == null);

            preference = findPreference("subscription_settings");
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(subscribed && snapshot != null);

            preference = findPreference("units");
            preference.setOnPreferenceClickListener(this);
            // The units summary is rebuilt on each resume, so it reflects choices made on the
            // units screen once the user comes back.
            preference.setSummary(UnitsInfo.getSummary());
            preference = findPreference("notification");
            preference.setOnPreferenceClickListener(this);
            preference = findPreference("alarm_clock");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }

            preference = findPreference("full_screen");

            PreferenceCategory androidCategory = (PreferenceCategory) root.findPreference("android");
            preference = findPreference("wallpaper");
            if (preference != null) {
                // In builds whose default store equals the constant checked here, the wallpaper
                // entry is hidden and gets no listener.
                if (BuildDefaults.defaultStore == HostModel.Store.AMAZON) {
                    preference.setVisible(false);
                } else {
                    preference.setOnPreferenceClickListener(this);
                }
            }
            preference = findPreference("dream");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("advanced");
            preference.setOnPreferenceClickListener(this);

            PreferenceCategory more = (PreferenceCategory) findPreference("more");

            // The debug entry is found through root only on the first resume and kept in
            // debugPreference after that; its visibility follows DebugOptions.isOn() on every
            // resume.
            preference = debugPreference;
            if (debugPreference == null) {
                preference = root.findPreference("debug");
            }
            debugPreference = preference;
            preference.setOnPreferenceClickListener(this);
            preference.setVisible(DebugOptions.isOn());

            preference = findPreference("about");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("rate");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("widgets");
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("weather");
            preference.setOnPreferenceClickListener(this);

            // Loads stored values into the controls after the listeners are set; saveSettings in
            // onPause writes them back.
            loadSettings();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pairs with loadSettings in onResume, so every pause writes the current control
            // states to the options.
            saveSettings();
        }

        private void loadSettings() {
            SwitchPreferenceCompat switchPreference = (SwitchPreferenceCompat) findPreference("parallax_effect");
            switchPreference.setChecked(GeneralOptions.isParallaxEnabled());

            switchPreference = (SwitchPreferenceCompat) findPreference("full_screen");
            if (switchPreference != null) {
                // full_screen may be absent from the inflated layout, matching the null check in
                // setupPreferences.
                switchPreference.setChecked(GeneralOptions.isImmersiveMode());
            }

            SoundPreference soundPreference = (SoundPreference) findPreference("sound");
            // The stored volume is a fraction scaled to a whole-number level; 0.75 becomes 75, and
            // the cast truncates, so 0.756 also becomes 75.
            soundPreference.setLevel((int) (SoundVolume.getVolume() * 100));
        }

        private void saveSettings() {
            boolean isParallaxEnabledValue = ((SwitchPreferenceCompat)findPreference("parallax_effect")).isChecked();
            GeneralOptions.setParallaxEnabled(isParallaxEnabledValue);

            SwitchPreferenceCompat fullScreen = (SwitchPreferenceCompat) findPreference("full_screen");
            if (fullScreen != null) {
                boolean switchValue = fullScreen.isChecked();
                GeneralOptions.setImmersiveMode(switchValue);
            }

            SoundPreference preference = (SoundPreference) findPreference("sound");
            // Reverses the scaling in loadSettings: level 75 is stored as 0.75f.
            SoundVolume.setVolume(preference.getLevel() / 100f);
            // release is called on the sound preference on every pause, after its level has been
            // read.
            preference.release();

            // Called once, after all three options above are set.
            Options.getWrite().apply();
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Accepts every change; values are read back from the controls in saveSettings rather
            // than handled here.
            return true;
        }

    }
}
