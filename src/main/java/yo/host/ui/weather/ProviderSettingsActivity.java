package yo.host.ui.weather;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import rs.lib.calendar.Strings;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;
import yo.lib.model.weather.WeatherManager;

/**
 * Lets the user pick the weather provider for one request ("current" or "forecast"), either the
 * app-wide choice or, when started with "extra_location_id", the choice of that location. The pick
 * is stored at once (globally) or on the location's info, which the caller saves on RESULT_OK.
 */
public abstract class ProviderSettingsActivity extends BaseActivity {
    private final String requestId;
    private final boolean forLocation;
    private WeatherSettingsController controller;
    private ProviderListPresenter presenter;

    protected ProviderSettingsActivity(String requestId, boolean forLocation) {
        super(YoHost.getInstance().requestLoader);
        this.requestId = requestId;
        this.forLocation = forLocation;
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.provider_settings_activity);
        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(v -> onBackPressed());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.get("current".equals(requestId) ? "Current weather" : "Weather forecast"));

        controller = new WeatherSettingsController();
        String providerId;
        if (forLocation) {
            controller.setLocationId(getIntent().getStringExtra("extra_location_id"));
            providerId = controller.getProviderId2(requestId);
        } else {
            controller.loadSelectedLocation();
            providerId = WeatherManager.geti().getProviderId(requestId);
        }

        presenter = new ProviderListPresenter(this);
        presenter.setLocationInfo(controller.getLocationInfo());
        presenter.setProviderId(providerId);
        presenter.setSelectedProviderId(providerId);
        presenter.init();
        presenter.selectionNotifier.add(e -> onProviderSelected());
    }

    private void onProviderSelected() {
        String providerId = presenter.getSelectedProviderId();
        // The empty id is the "Default" entry, stored as no choice.
        if ("".equals(providerId)) providerId = null;
        if (!forLocation) {
            controller.onGlobalProviderSelected(providerId, requestId);
        } else if ("current".equals(requestId)) {
            controller.onCurrentProviderSelected(providerId, false);
        } else {
            controller.onForecastProviderSelected(providerId, false);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }
}
