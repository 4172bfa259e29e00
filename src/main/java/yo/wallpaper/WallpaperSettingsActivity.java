/*
 * Hosts the wallpaper preference screen and handles landscape picking for it. The nested fragment
 * fills preference titles once YoHost has loaded, reads WallpaperSettings and ShowWeatherSettings
 * into the controls on each start, and writes them back on pause, but only once a load has passed
 * the home location check. The landscape row launches LandscapeOrganizerActivity with request code
 * 1; its result either saves the returned id directly or, for a content: URI, first imports it
 * under a progress dialog and then saves the imported URI string. Saving a changed landscape id
 * invalidates and applies Options.
 */
package yo.wallpaper;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.util.FileUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.RandomLandscapeSettings;
import yo.host.YoHost;
import yo.host.settings.HostModel;
import yo.host.ui.landscape.LandscapeImportTask;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.AboutActivity;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.SoundPreference;
import yo.lib.android.BaseActivity;
import yo.lib.android.DeviceProfile;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.settings.ShowWeatherSettings;
import yo.wallpaper.settings.WallpaperSettings;

public class WallpaperSettingsActivity extends BaseActivity {

    /**
     * Set only while a content: URI is being imported; landscapeFinishListener reads the imported
     * URI from it.
     */
    private LandscapeImportTask landscapeLoader;
    private ProgressDialog progressDialog;
    /**
     * Handles the end of a landscape import; it ignores the signal when no import was started.
     */
    final EventListener landscapeFinishListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLandscapeFinished((Event) event);
        }

        public void onLandscapeFinished(Event event) {
            if (landscapeLoader == null) {
                return;
            }
            // The listener detaches itself on the first finish signal, so a loader reports to it
            // once.
            landscapeLoader.onFinishSignal.remove(this);
            Uri uri = landscapeLoader.getImportedUri();
            if (uri != null) {
                // Posted to the main handler because the progress dialog and settings are touched
                // there. A null URI only closes the dialog.
                SystemContext.getInstance().getMainHandler().post(() -> applyLandscapeUri(uri));
            } else {
                SystemContext.getInstance().getMainHandler().post(() -> hideProgressDialog());
            }
        }

        private void applyLandscapeUri(Uri uri) {
            hideProgressDialog();
            saveLandscapeId(uri.toString());
        }
    };

    /**
     * Create the fragment to display contents of the wallpaper settings activity.
     */
    @Override
    protected Fragment createFragment(Bundle args) {
        return createSettingsFragment(args);
    }

    public static class WallpaperSettingsFragment extends BaseSettingsFragment {
        /**
         * Becomes true only after loadPreferenceValues passes the home location check; until then
         * onPause saves nothing.
         */
        private boolean initialized;
        /**
         * Snapshot of the landscape shown in the summary, used by openLandscapeOrganizer to
         * preselect it.
         */
        private SelectedLandscape selectedLandscape;

        /**
         * At most one manifest download is kept here; while it is non-null loadPreferenceValues
         * starts no other.
         */
        private Task2 manifestLoadTask;
        private EventListener manifestLoadListener = new EventListener() {
            @Override
            public void onEvent(Object event) {
                onManifestLoaded((Event) event);
            }

            public void onManifestLoaded(Event e) {
                // The field is cleared before the success check, so a failed download can be
                // retried on a later load; on success all values are reread, which rebuilds the
                // landscape summary.
                Task2 task = manifestLoadTask;
                manifestLoadTask.onFinishSignal.remove(manifestLoadListener);
                manifestLoadTask = null;
                if (!task.isSuccess()) return;
                loadPreferenceValues();
            }
        };

        private boolean inApp = false;

        /**
         * Setup preferences of the fragment.
         */
        @Override
        protected void setupPreferences(Bundle savedInstanceState) {
            addPreferencesFromResource(R.xml.wallpaper_settings);

            // The "inApp" extra decides which rows stay: it keeps "set_as_wallpaper" and removes
            // "vote" and "about".
            inApp = getActivity().getIntent().getBooleanExtra("inApp", false);

            // Entries are set up in a callback so they are touched only once the host has loaded.
            YoHost.getInstance().requestLoad(() -> {
                initPreferences();
            });
        }

        private void initPreferences() {
            setupPreferenceEntries();
        }

        private void setupPreferenceEntries() {
            PreferenceScreen root = (PreferenceScreen) findPreference("root");

            Preference preference = findPreference("set_as_wallpaper");

            preference.setTitle(Strings.get("Set As Wallpaper"));
            if (!inApp) {
                root.removePreference(preference);
            }

            preference = findPreference("vote");
            preference.setTitle(Strings.get("Vote!"));
            String s = Strings.get("Vote for YoWindow, thank you") + " :)";
            preference.setSummary(s);
            preference.setOnPreferenceClickListener(this);
            // The vote row is also removed when HostModel.useDirectSite is set.
            if (inApp || HostModel.useDirectSite) {
                root.removePreference(preference);
            }
            preference = findPreference("about");
            preference.setTitle(Strings.get("About"));
            preference.setOnPreferenceClickListener(this);
            if (inApp) {
                root.removePreference(preference);
            }

            preference = findPreference("landscape");
            preference.setTitle(Strings.get("Landscape"));
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("enable_animations");
            preference.setTitle(Strings.get("Enable animations"));
            preference.setSummary(Strings.get("No animation - almost no battery power consumed."));
            preference.setOnPreferenceClickListener(this);

            preference = findPreference("parallax_effect");
            preference.setTitle(Strings.get("Parallax effect"));
            preference.setSummary(Strings.get("An illusion of 3D space when you tilt the device"));

            preference = findPreference("darkGlass");
            preference.setTitle(Strings.get("Dark glass"));
            preference.setSummary(Strings.get("App icons are easy to see"));

            preference = findPreference("centered");
            preference.setTitle(Strings.get("Centered"));

            preference = findPreference("full_screen");
            preference.setTitle(Strings.get("Full Screen"));
            // The full screen row is removed when the device profile value is -1; the load and
            // save methods check it for null for that reason.
            if (DeviceProfile.getInstance().getValue() == -1) {
                root.removePreference(preference);
            }
            preference = findPreference("sound");
            // The sound row's title is set only when the screen defines a "sound" preference.
            if (preference != null) {
                preference.setTitle(Strings.get("Sound"));
            }

            preference = findPreference("show_weather");
            preference.setTitle(Strings.get("Show weather"));
        }

        /**
         * Cancels any manifest download still running when the view goes away.
         */
        public void onDestroyView() {
            final Task2 task = manifestLoadTask;
            if (task != null) {
                task.cancel();
            }
            super.onDestroyView();
        }

        @Override
        public void onStart() {
            DebugLog.logDebug("WallpaperSettingsActivity.onStart()");
            super.onStart();
            // Values are reread on every start, after the host has loaded, so changes made
            // elsewhere are shown.
            YoHost.getInstance().requestLoad(() -> {
                refreshSettingsOnStart();
            });
        }

        private void refreshSettingsOnStart() {
            refreshPreferenceValues();
        }

        private void refreshPreferenceValues() {
            loadPreferenceValues();
        }

        public void onPause() {
            // Nothing is written back until a load has reached the controls, so stored settings
            // are not replaced by unloaded switch states.
            if (initialized) {
                savePreferenceValues();
            }
            super.onPause();
        }

        public void onResume() {
            super.onResume();
            // The click listener for "set_as_wallpaper" is attached again on every resume, when
            // that row exists.
            Preference preference = findPreference("set_as_wallpaper");
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        private void loadPreferenceValues() {
            ((SwitchPreferenceCompat)findPreference("enable_animations")).setChecked(WallpaperSettings.isDynamic());

            Preference preference = findPreference("landscape");
            // When the resolved home location is unknown to LocationInfoCollection the method
            // returns here, leaving the landscape summary and the switches below untouched; only
            // the animation switch has been set.
            String locationId = YoHost.getInstance().getModel().getLocationManager().resolveId("#home");
            if (LocationInfoCollection.geti().get(locationId) == null) {
                return;
            }
            // Set after the check above, so onPause saves only switch states that were loaded.
            initialized = true;

            boolean isDefault = false;
            RandomLandscapeSettings dataFetcher = YoHost.getInstance().getRandomLandscapeSettings();
            // The stored landscape id goes through resolveRandomPlaceholder; when that yields null
            // the home landscape is used and flagged as default, so its summary reads like "Name
            // (Default)".
            String landscapeId = dataFetcher.resolveRandomPlaceholder(WallpaperSettings.getSelectedLandscapeId());
            if (landscapeId == null) {
                landscapeId = dataFetcher.resolveLandscapeId("#home");
                isDefault = true;
            }
            LandscapeInfo info = null;
            if (landscapeId != null) {
                info = LandscapeInfoCollection.geti().get(landscapeId);
            }
            selectedLandscape = new SelectedLandscape(landscapeId, isDefault);
            String s;
            if (info != null && info.getManifest() != null) {
                s = Strings.get(info.getManifest().getName());
                if (isDefault) {
                    s += " (" + Strings.get("Default") + ")";
                }
            } else {
                // Without a loaded manifest the summary is "Default" or empty; for an http id one
                // manifest download starts, and if one is already running the method returns
                // before the summary and the remaining switches are set.
                s = isDefault ? "Default" : "";
                if (landscapeId != null && (landscapeId.startsWith("http") || landscapeId.startsWith("https"))) {
                    if (manifestLoadTask != null) return;
                    Task2 task = new LandscapeManifestLoadTask(landscapeId);
                    task.onFinishSignal.add(manifestLoadListener);
                    manifestLoadTask = task;
                    task.start();
                }
            }
            preference.setSummary(s);
            ((SwitchPreferenceCompat)findPreference("parallax_effect")).setChecked(WallpaperSettings.isParallaxEnabled());

            ((SwitchPreferenceCompat)findPreference("darkGlass")).setChecked(WallpaperSettings.isDarkGlass());

            ((SwitchPreferenceCompat)findPreference("centered")).setChecked(WallpaperSettings.isCentered());

            SwitchPreferenceCompat fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
            if (fullScreenPreference != null) {
                // The full screen switch shows the inverse of isFullScreen, and
                // savePreferenceValues inverts it back, so a stored true appears unchecked.
                fullScreenPreference.setChecked(!WallpaperSettings.isFullScreen());
            }
            ((SoundPreference)findPreference("sound")).setLevel((int)(WallpaperSettings.getVolume() * 100));

            ((SwitchPreferenceCompat)findPreference("show_weather")).setChecked(ShowWeatherSettings.isShowWeather());
        }

        private void savePreferenceValues() {
            // Each switch is written to the setting it was loaded from, and the batch is applied
            // once at the end.
            WallpaperSettings.setDynamic(((SwitchPreferenceCompat)findPreference("enable_animations")).isChecked());

            WallpaperSettings.setParallaxEnabled(((SwitchPreferenceCompat)findPreference("parallax_effect")).isChecked());

            WallpaperSettings.setDarkGlass(((SwitchPreferenceCompat)findPreference("darkGlass")).isChecked());

            WallpaperSettings.setCentered(((SwitchPreferenceCompat)findPreference("centered")).isChecked());

            SwitchPreferenceCompat fullScreenPreference = (SwitchPreferenceCompat)findPreference("full_screen");
            if (fullScreenPreference != null) {
                WallpaperSettings.setFullScreen(!fullScreenPreference.isChecked());
            }
            ShowWeatherSettings.setShowWeather(((SwitchPreferenceCompat)findPreference("show_weather")).isChecked());

            SoundPreference soundPreference = (SoundPreference)findPreference("sound");
            // The sound level is an integer percent of the stored volume: a volume of 0.5 loads as
            // 50 and saves back as 50 / 100.0 = 0.5, while 0.257 loads truncated to 25.
            WallpaperSettings.setVolume(soundPreference.getLevel() / 100.0F);
            // The sound preference is released after its level has been read.
            soundPreference.release();
            Options.getWrite().apply();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("vote".equalsIgnoreCase(key)) {
                String url = HostModel.getPurchaseUrl();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException exception) {
                        DebugLog.logException(e);
                    }
                }
            }
            else if ("about".equalsIgnoreCase(key)) {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes an AboutActivity already in the task come forward
                // with the activities above it closed.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            else if ("landscape".equalsIgnoreCase(key)) {
                openLandscapeOrganizer();
            }

            // Checked separately from the chain above; result code 7 is returned to the caller and
            // the activity finishes, and this is the only key for which the method returns true.
            if ("set_as_wallpaper".equalsIgnoreCase(key)) {
                getActivity().setResult(7);
                getActivity().finish();
                return true;
            }

            return false;
        }
        
        /**
         * Opens the organizer in selection mode for "#home", also passing its resolved id; it is
         * started from the activity with request code 1, which onActivityResult handles.
         */
        private void openLandscapeOrganizer() {
            Intent intent = new Intent();
            String homeId = YoHost.getInstance().getModel().getLocationManager().resolveId("#home");
            intent.putExtra("locationId", "#home");
            intent.putExtra("resolvedLocationId", homeId);
            intent.putExtra("openEnabled", true);
            intent.putExtra("extra_show_default_landscape", true);
            intent.putExtra("extra_landscape_selection_mode", true);
            // A default selection is not passed, so the organizer opens without a preselected
            // landscape.
            if (selectedLandscape != null && !selectedLandscape.isDefault) {
                intent.putExtra("selectedLandscapeId", selectedLandscape.landscapeId);
            }
            
            intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
            getActivity().startActivityForResult(intent, 1);
        }

        /**
         * Landscape id and default flag captured by the last loadPreferenceValues.
         */
        private static class SelectedLandscape {

            public String landscapeId;
            public boolean isDefault;

            public SelectedLandscape(String landscapeId, boolean isDefault) {
                this.landscapeId = landscapeId;
                this.isDefault = isDefault;
            }
        }
    }

    public WallpaperSettingsActivity() {
        // Passes the host's request loader and the content view container to BaseActivity.
        super(YoHost.getInstance().requestLoader, android.R.id.content);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setTitle(Strings.get("Wallpaper"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before the activity is ready are dropped.
        if (!isReady()) return;
        switch (requestCode) {
            case 1: {
                handleLandscapeResult(resultCode, data);
                return;
            }
        }
    }

    protected WallpaperSettingsFragment createSettingsFragment(Bundle savedInstanceState) {
        return new WallpaperSettingsFragment();
    }

    public void handleLandscapeResult(int resultCode, Intent data) {
        // A null result intent is logged and ignored; among result codes only RESULT_OK applies
        // the selection.
        if (data == null) {
            DebugLog.logSevere("onLandscapeOrganizerFinish(), intent is null, skipped");
            return;
        }
        switch (resultCode) {
            case RESULT_OK:
                String landscapeId = data.getStringExtra("selectedLandscapeId");
                applyLandscapeSelection(landscapeId);
        }
    }

    private void applyLandscapeSelection(String landscapeId) {
        // A content: URI is imported first and saved once the import finishes; any other value,
        // including null or empty, is saved at once and the fragment reloads its values.
        if (!android.text.TextUtils.isEmpty(landscapeId) && landscapeId.startsWith("content:")) {
            landscapeLoader = new LandscapeImportTask(Uri.parse(landscapeId));
            landscapeLoader.onFinishSignal.add(landscapeFinishListener);
            showProgressDialog();
            landscapeLoader.start();
            return;
        }
        saveLandscapeId(landscapeId);
        ((WallpaperSettingsFragment)getContentFragment()).loadPreferenceValues(); //refresh
    }

    private void saveLandscapeId(String landscapeId) {
        // An unchanged id writes nothing; otherwise Options is invalidated and then applied.
        if (Utils.areEqual(WallpaperSettings.getSelectedLandscapeId(), landscapeId)) return;
        WallpaperSettings.setSelectedLandscapeId(landscapeId);
        Options.getWrite().invalidate();
        Options.getWrite().apply();
    }

    private void showProgressDialog() {
        // At most one dialog is shown; it cannot be cancelled by the user and shows indeterminate
        // progress.
        if (progressDialog != null) return;
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Strings.get("Please wait..."));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    private void hideProgressDialog() {
        // Hiding with no dialog open does nothing, so calling it twice is harmless.
        if (progressDialog == null) return;
        progressDialog.cancel();
        progressDialog = null;
    }
}
