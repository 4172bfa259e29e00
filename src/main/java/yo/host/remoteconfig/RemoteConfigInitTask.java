/*
 * Prepares Firebase remote config before any fetch: it initializes the Firebase app, obtains the
 * remote config instance, applies settings with developer mode off, and loads in-app defaults from
 * an XML resource. If obtaining the instance throws a NullPointerException, the task returns with
 * nothing configured. A failure while loading the defaults is logged as a non-fatal exception and
 * does not stop the task.
 */
package yo.host.remoteconfig;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import rs.lib.SystemContext;
import rs.lib.task.ResultTask;

import yo.app.R;

public class RemoteConfigInitTask extends ResultTask {

    @Override
    protected void doRun() {
        Context c = SystemContext.getInstance().getContext();

        FirebaseApp.initializeApp(c);

        // Defensive condition, give up if the instance is not available
        FirebaseRemoteConfig remoteConfig;
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();

        }
        catch(NullPointerException e) {
            return;
        }
        boolean developerMode = false;
        FirebaseRemoteConfigSettings.Builder remoteConfigSettingsBuilder = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(developerMode);

        FirebaseRemoteConfigSettings settings = remoteConfigSettingsBuilder.build();
        remoteConfig.setConfigSettings(settings);

        try {
            // These defaults are what the getters return until fetched values are activated.
            remoteConfig.setDefaults(R.xml.remote_config_defaults);
        } catch(Exception e) {
            Crashlytics.logException(e);
        }

    }
}
