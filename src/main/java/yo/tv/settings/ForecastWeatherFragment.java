/*
 * Lets the user pick the forecast provider from a single-choice list and saves it as the global
 * forecast provider when the screen stops. onCreateActions builds one row per provider item, uses
 * the item index as the action id, and checks the stored provider. A click records the new id, and
 * onStop compares it with the starting id to decide whether to save. Back is never intercepted,
 * because isAvailable returns false.
 */
package yo.tv.settings;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import rs.lib.calendar.Strings;
import yo.app.R;
import yo.host.ui.weather.ProviderListPresenter;
import yo.host.ui.weather.WeatherSettingsController;
import yo.host.ui.weather.provider.ProviderItem;
import yo.lib.model.weather.WeatherManager;

public class ForecastWeatherFragment extends BackStackSettingsFragment {

    private List<ProviderItem> providers;
    /**
     * Provider id found when the list was built; stays null when no row matched.
     */
    private String selectedProviderId;
    /**
     * Current choice, compared in onStop with the starting id.
     */
    private String selectedForecastId;
    private WeatherSettingsController providerSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        providerSettings = new WeatherSettingsController();
        // Loaded before super.onCreate, so the location is ready when the actions are built.
        providerSettings.loadSelectedLocation();
        super.onCreate(savedInstanceState);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = Strings.get("Weather forecast");
        GuidanceStylist.Guidance guidance = new    GuidanceStylist.Guidance(title, null, getString(R.string.app_name), ContextCompat.getDrawable(getActivity(), R.drawable.ic_settings_white_48dp));
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        List<ProviderItem> providers = ProviderListPresenter.buildProviderItems(WeatherManager.geti().resolveDefaultProviderId("forecast"), providerSettings.getLocationInfo().isUsa());

        String selectedProviderId = WeatherManager.geti().getProviderId("forecast");
        // A null stored id means the default provider, which is the item with the empty id.
        if (selectedProviderId == null) selectedProviderId = "";

        int i = 0;
        for(i = 0; i < providers.size(); i++) {
            ProviderItem item = providers.get(i);
            String desc = (item.summary == null) ? "" : item.summary.toString();
            GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id((long)i)
                    .title(item.name)
                    .checkSetId(1)
                    .description(desc)
                    .build();
            if (item.id.equals(selectedProviderId)) {
                this.selectedProviderId = selectedProviderId;
                this.selectedForecastId = this.selectedProviderId;
                action.setChecked(true);
            }
            actions.add(action);
        }
        this.providers = providers;
        super.onCreateActions(actions, savedInstanceState);
    }

    @Override
    public void onStop() {
        // Saves only when the choice differs from the id at build time.
        if (selectedProviderId != selectedForecastId) {
            providerSettings.onGlobalProviderSelected(selectedForecastId, "forecast");
            providerSettings.saveChanges();
        }
        super.onStop();
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        long id = action.getId();
        int index = (int)id;
        ProviderItem item = providers.get(index);
        String providerId = item.id;
        // Stores the default provider's empty id as null.
        selectedForecastId = "".equals(providerId) ? null : providerId;
        super.onGuidedActionClicked(action);
    }

    @Override
    public boolean isAvailable() {
        // Back never shows a dialog here, so the activity handles it normally.
        return false;
    }
}
