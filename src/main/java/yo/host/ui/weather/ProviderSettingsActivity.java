/*
 * Takes a request id ("current" or "forecast") and a per-location flag from its subclass.
 * setupContent loads the provider id into a WeatherSettingsController and then into a
 * ProviderListPresenter. A pick in the presenter is handed to the matching controller method, sets
 * RESULT_OK and closes the screen. For a location's current weather, a station row starts the
 * station list for a result, and that result is handled the same way in onActivityResult.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import rs.lib.calendar.Strings;
import rs.lib.json.JsonUtil;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Lets the user pick the weather provider for one request ("current" or "forecast"), either the
 * app-wide choice or, when started with "extra_location_id", the choice of that location. The pick
 * is stored at once (globally) or on the location's info, which the caller saves on RESULT_OK. A
 * location's current weather also offers its weather station list, whose pick is stored likewise.
 */
public abstract class ProviderSettingsActivity extends BaseActivity {
    /**
     * Marks the station list's result in onActivityResult.
     */
    private static final int STATION_LIST_REQUEST_CODE = 1;
    private final String requestId;
    private final boolean forLocation;
    private WeatherSettingsController controller;
    private ProviderListPresenter presenter;

    /**
     * Only the four subclasses fix the request id and scope.
     */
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
        // Any request id other than "current" gets the forecast title.
        setTitle(Strings.get("current".equals(requestId) ? "Current weather" : "Weather forecast"));

        controller = new WeatherSettingsController();
        String providerId;
        // The location scope reads that location's own choice, while the app-wide scope reads
        // WeatherManager's choice and still loads the selected location so the presenter has
        // location info.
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
        // The current and the selected provider both start as the stored one.
        presenter.setSelectedProviderId(providerId);
        presenter.init();
        // Every selection the presenter reports stores the pick and closes the screen.
        presenter.selectionNotifier.add(e -> onProviderSelected());

        if (forLocation && "current".equals(requestId)) {
            // The weather station is a property of the place's current weather.
            View station = findViewById(R.id.station);
            station.setVisibility(View.VISIBLE);
            ((TextView) station.findViewById(R.id.title)).setText(Strings.get("Weather station"));
            ((TextView) station.findViewById(R.id.summary)).setText(controller.getStationLabel());
            // The station list's answer arrives in onActivityResult with
            // STATION_LIST_REQUEST_CODE.
            station.setOnClickListener(v -> controller.openStationList(this, STATION_LIST_REQUEST_CODE));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, and a cancelled station list, leave the screen open.
        if (requestCode != STATION_LIST_REQUEST_CODE || resultCode != Activity.RESULT_OK) return;
        // The "Default" row returns no station.
        String stationId = data.getStringExtra("extraStationId");
        // The JSON extra is parsed only when a station id came back; otherwise the station is
        // null.
        StationInfo station = stationId == null ? null : StationInfo.fromJson(JsonUtil.parseJson(data.getStringExtra("extraStationJson")));
        controller.onStationSelected(data.getStringExtra("extraProviderId"), station, false);
        // RESULT_OK tells the caller that the location's info changed.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void onProviderSelected() {
        String providerId = presenter.getSelectedProviderId();
        // The empty id is the "Default" entry, stored as no choice.
        if ("".equals(providerId)) providerId = null;
        // The app-wide scope stores under requestId, while the location scope picks the setter for
        // the current or the forecast provider.
        if (!forLocation) {
            controller.onGlobalProviderSelected(providerId, requestId);
        } else if ("current".equals(requestId)) {
            controller.onCurrentProviderSelected(providerId, false);
        } else {
            controller.onForecastProviderSelected(providerId, false);
        }
        // Each pick closes the screen at once, so only one choice is made per visit.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
