/*
 * Shows a leanback guided-step screen with two rows, one for the current weather provider and one
 * for the forecast provider, each opening its own sub page when clicked. Row descriptions start
 * empty and are filled by refreshDescriptions with the provider name that WeatherManager resolves
 * for that row. While the screen is started it listens to WeatherManager's onProviderChange and
 * refreshes the descriptions on each event; onStart subscribes and onStop unsubscribes, so changes
 * made on a sub page are shown on return.
 */
package yo.tv.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;
import yo.app.R;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsFragment extends GuidedStepFragment {
    /**
     * Kept in a field so onStop removes the very instance onStart added; a new lambda passed to
     * remove would not match the registered one.
     */
    private EventListener<Event> providerListener = event -> onProviderChanged(event);

    public WeatherSettingsFragment() {

    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = Strings.get("Weather");
        String breadcrumb = getString(R.string.app_name);
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp);
        return new GuidanceStylist.Guidance(title, null, breadcrumb, icon);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        String label = "Current weather";
        label = Strings.get(label);
        // Description is left empty here; refreshDescriptions fills it in onStart.
        GuidedAction action = new GuidedAction.Builder(getActivity())
                .id(1)
                .title(label)
                .description("")
                .build();
        actions.add(action);

        label = "Weather forecast";
        label = Strings.get(label);
        action = new GuidedAction.Builder(getActivity())
                .id(2)
                .title(label)
                .description("")
                .build();
        actions.add(action);

        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        int id = (int) action.getId();
        // Rows 1 and 2 are handled here without calling super; only other ids are passed on.
        switch (id) {
            case 1:
                openCurrentWeatherSettings();
                break;
            case 2:
                openForecastSettings();
                break;
            default:
                super.onGuidedActionClicked(action);

        }
    }

    private void openForecastSettings() {
        // Both sub pages are pushed with GuidedStepFragment.add onto this fragment's manager.
        GuidedStepFragment.add(getFragmentManager(), new ForecastWeatherFragment());
    }

    private void openCurrentWeatherSettings() {
        GuidedStepFragment.add(getFragmentManager(), new CurrentWeatherFragment());
    }

    public void onStart() {
        // Descriptions are refreshed before subscribing, so the first values shown do not depend
        // on a provider change event.
        super.onStart();
        refreshDescriptions();
        WeatherManager.geti().onProviderChange.add(providerListener);
    }

    @Override
    public void onStop() {
        // Unsubscribed before super.onStop so no refresh runs once the screen is stopping.
        WeatherManager.geti().onProviderChange.remove(providerListener);
        super.onStop();
    }

    private void onProviderChanged(Event e) {
        refreshDescriptions();
    }

    private void refreshDescriptions() {
        List<GuidedAction> actions = getActions();
        // Rows with ids other than 1 and 2 are skipped; row 1 resolves the "current" provider and
        // row 2 the "forecast" provider.
        for (int i = 0; i < actions.size(); i++) {
            GuidedAction action = actions.get(i);
            String providerId;
            if (action.getId() == 1) {
                providerId = WeatherManager.geti().resolveProviderId("current");
            } else if (action.getId() == 2) {
                providerId = WeatherManager.geti().resolveProviderId("forecast");
            } else continue;

            action.setDescription(getProviderLabel(providerId));
        }
    }

    /**
     * A null provider id yields the localized "Default"; any other id is turned into a name by
     * WeatherManager.getProviderName.
     */
    public static String getProviderLabel(String providerId) {
        if (Utils.areEqual(providerId, null)) return Strings.get("Default");
        return WeatherManager.getProviderName(providerId);
    }
}
