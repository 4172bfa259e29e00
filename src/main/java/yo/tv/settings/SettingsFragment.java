/*
 * Builds the top settings menu and opens a sub-screen for each row. The row descriptions give live
 * summaries of units, weather providers and sound volume. onCreateActions adds the rows and keeps
 * references to them, and onGuidedActionClicked dispatches on the numeric action id. onStart
 * refreshes the descriptions, so changes made in a sub-screen show on return. The Daydream row is
 * left out on Amazon store builds, and on Amazon-made devices when debug flags are on.
 */
package yo.tv.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.DebugLog;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util3.DebugFlags;
import rs.lib.calendar.Strings;
import rs.lib.util.Utils;

import yo.app.R;
import yo.app.UnitsInfo;
import yo.host.settings.BuildDefaults;
import yo.host.settings.HostModel;
import yo.host.options.SoundVolume;
import yo.lib.model.weather.WeatherManager;

public class SettingsFragment extends GuidedStepFragment {
    /**
     * Stays null when the Daydream row is left out.
     */
    private GuidedAction daydreamAction;
    private GuidedAction unitsAction;
    private GuidedAction weatherAction;
    private GuidedAction soundAction;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = Strings.get("Options");
        // When the lookup returns the text Options unchanged, the title becomes Settings instead.
        if (title.equals("Options")) title = "Settings";
        GuidanceStylist.Guidance guidance = new    GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // True for Amazon store builds, and for devices made by Amazon only when debug flags are
        // enabled.
        boolean amazon = BuildDefaults.defaultStore == HostModel.Store.AMAZON || (DebugFlags.enabled && Utils.areEqual(Build.MANUFACTURER, "Amazon"));
        if (!amazon) {
            // Action ids are the keys of the switch in onGuidedActionClicked, not row positions.
            // For example, Weather has id 5 but is the third row, or the second when Daydream is
            // left out.
            daydreamAction = new GuidedAction.Builder(getActivity())
                    .id((long)1)
                    .title(Strings.get("Daydream"))
                    .description(Strings.get("Set As Daydream"))
                    .build();
            actions.add(daydreamAction);
        }

        String units = unitsSummary();
        unitsAction = new GuidedAction.Builder(getActivity())
                .id((long)2)
                .title(Strings.get("Units"))
                .description(units)
                .build();
        actions.add(unitsAction);

        String weather = weatherSummary();
        weatherAction = new GuidedAction.Builder(getActivity())
                .id((long)5)
                .title(Strings.get("Weather"))
                .description(weather)
                .build();
        actions.add(weatherAction);

        String sound = soundSummary();
        soundAction = new GuidedAction.Builder(getActivity())
                .id((long)3)
                .title(Strings.get("Sound"))
                .description(sound)
                .build();
        actions.add(soundAction);

        super.onCreateActions(actions, savedInstanceState);
    }

    private String unitsSummary() {
        return UnitsInfo.getSummary();
    }

    private String weatherSummary() {
        String currentProviderId = WeatherManager.geti().resolveProviderId("current");
        String forecastProviderId = WeatherManager.geti().resolveProviderId("forecast");
        // Formats the resolved current and forecast provider labels as "current / forecast".
        return WeatherSettingsFragment.getProviderLabel(currentProviderId) + " / " + WeatherSettingsFragment.getProviderLabel(forecastProviderId);

    }

    private String soundSummary() {
        int percent = 100;
        // Scales the volume to a percentage and truncates it; for example, 0.756 gives 75%.
        return (int)(SoundVolume.getVolume() * percent) + "%";
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        switch ((int)id) {
            case 1:
                onDaydream();
                break;
            case 2:
                onUnits();
                break;
            case 3:
                onSound();
                break;
            case 4:
                onLocations();
                break;
            case 5:
                onWeather();
                break;
        }
        super.onGuidedActionClicked(action);
    }

    private void onWeather() {
        GuidedStepFragment.add(getFragmentManager(), new WeatherSettingsFragment());
    }

    @Override
    public void onStart() {
        super.onStart();
        String units = unitsSummary();
        // Refreshed on every start, so values changed in a sub-screen appear on return.
        unitsAction.setDescription(units);
        if (weatherAction != null) weatherAction.setDescription(weatherSummary());
        if (soundAction != null) soundAction.setDescription(soundSummary());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onDaydream() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Opens the TV system daydream settings screen by an explicit component name.
            intent.setClassName("com.android.tv.settings", "com.android.tv.settings.device.display.daydream.DaydreamActivity");
            getActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            DebugLog.analyticsAssertNoLabel("TV Daydream activity not found");
            Toast.makeText(getActivity(), Strings.get("Error"), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            DebugLog.analyticsAssert2("TV Daydream activity crashed", e + ", trace...\n" + Utils.stackTraceToString(e));
            GuidedStepFragment.add(getFragmentManager(), new DaydreamErrorFragment());
        }
    }

    private void onUnits() {
        GuidedStepFragment.add(getFragmentManager(), new UnitsSettingsFragment());
    }

    private void onSound() {
        GuidedStepFragment.add(getFragmentManager(), new SoundFragment());
    }

    private void onLocations() {
        DebugLog.logDebug("onLocations()");
    }
}
