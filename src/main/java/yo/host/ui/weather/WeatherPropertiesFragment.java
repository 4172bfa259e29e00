/*
 * Shows a two-row property list for one location: current weather and weather forecast. Each row's
 * summary is the location's own provider override, and its details are the provider that actually
 * resolves for that location. setupViews takes the location id from the fragment arguments,
 * resolves it to a city id, loads the LocationInfo, and hands the id to a
 * WeatherSettingsController. Tapping a row opens the matching settings activity. A RESULT_OK reply
 * is routed by request code to a handler that saves through the controller and refreshes that row.
 * The rows sit at fixed positions 0 and 1, and the update methods rely on that.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import rs.lib.calendar.Strings;
import rs.lib.touch.ListItem;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.location.properties.PropertyListAdapter;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;

public class WeatherPropertiesFragment extends BaseFragment {
    /**
     * The request codes let dispatchActivityResult tell which settings screen returned.
     */
    private static final int CURRENT_WEATHER_SETTINGS_REQUEST_CODE = 1;
    private static final int FORECAST_WEATHER_SETTINGS_REQUEST_CODE = 2;
    private ListView listView;
    private LocationManager locationManager;
    private String locationId;
    private String cityId;
    private List<ListItem> items;
    private PropertyListAdapter adapter;
    private WeatherSettingsController settingsController;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The row view's tag holds its ListItem. The id "current" or "forecast" picks the
            // screen, and any other id does nothing.
            ListItem item = (ListItem) view.getTag();

            String id = item.id;

            boolean isCurrent = Utils.areEqual(id, "current");
            boolean isForecast = Utils.areEqual(id, "forecast");

            if (isCurrent) {
                Intent intent = new Intent(getActivity(), CurrentWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, CURRENT_WEATHER_SETTINGS_REQUEST_CODE);
            } else if (isForecast) {
                Intent intent = new Intent(getActivity(), ForecastWeatherLocationSettingsActivity.class);
                intent.putExtra("extra_location_id", locationId);
                startActivityForResult(intent, FORECAST_WEATHER_SETTINGS_REQUEST_CODE);
            }
        }
    };
    private LocationInfo locationInfo;

    public WeatherPropertiesFragment() {
        setLogTag("WeatherPropertiesFragment");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.weather_properties_layout, container, false);
        setupViews(content);
        return content;
    }

    /**
     * The arguments must carry "extra_location_id". A missing "arg_show_location_name" reads as
     * false, which hides the name view.
     */
    private void setupViews(ViewGroup container) {
        final FragmentActivity activity = this.getActivity();
        Bundle arguments = this.getArguments();

        this.locationManager = YoHost.getInstance().getModel().getLocationManager();
        this.locationId = arguments.getString("extra_location_id");

        this.settingsController = new WeatherSettingsController();
        settingsController.setLocationId(locationId);
        // LocationInfo is keyed by the resolved city id, not by the raw location id held in the
        // arguments.
        this.cityId = this.locationManager.resolveCityId(locationId);


        this.locationInfo = LocationInfoCollection.geti().get(cityId);

        final boolean showLocationName = arguments.getBoolean("arg_show_location_name");
        TextView locationNameTextView = (TextView) container.findViewById(R.id.location_name);
        locationNameTextView.setText(locationInfo.getName());
        locationNameTextView.setVisibility(showLocationName ? View.VISIBLE : View.GONE);

        this.listView = (ListView) container.findViewById(R.id.weatherList);

        items = new ArrayList<ListItem>();
        items.add(new ListItem("current", Strings.get("Current weather")));
        // Each update call must follow the add of its row, since it reads the row by index. It
        // runs before the adapter exists, so it skips notifyDataSetChanged.
        updateCurrentProvider();
        items.add(new ListItem("forecast", Strings.get("Weather forecast")));
        updateForecastProvider();
        adapter = new PropertyListAdapter(activity, R.layout.property_view_item, items);
        this.listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The summary is the override's provider name, or an empty string when the location has no
     * override. The details always show the provider that locationManager resolves for this
     * location.
     */
    private void updateCurrentProvider() {
        ListItem item = items.get(0);
        String text = settingsController.getProviderId2("current");
        item.summary = text == null ? "" : WeatherManager.getProviderName(text);
        item.details = WeatherManager.getProviderName(this.locationManager.resolveProviderId(locationId, "current"));
        // The adapter is null during setupViews and non-null for refreshes after a settings screen
        // returns.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void updateForecastProvider() {
        ListItem item = items.get(1);
        String text = settingsController.getProviderId2("forecast");
        item.summary = text == null? "" : WeatherManager.getProviderName(text);
        item.details = WeatherManager.getProviderName(this.locationManager.resolveProviderId(locationId, "forecast"));
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        dispatchActivityResult(requestCode, resultCode, data);
    }

    /**
     * Puts the resolved city id under the same key that row clicks fill with the raw location id.
     */
    public void addLocationExtra(Intent intent) {
        intent.putExtra("extra_location_id", this.cityId);
    }

    /**
     * Request codes other than the two defined here are ignored.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CURRENT_WEATHER_SETTINGS_REQUEST_CODE:
                onCurrentSettingsResult(resultCode, data);
                break;
            case FORECAST_WEATHER_SETTINGS_REQUEST_CODE:
                onForecastSettingsResult(resultCode, data);
                break;
        }
    }

    private void onForecastSettingsResult(int resultCode, Intent data) {
        // A cancelled or failed result saves nothing. On RESULT_OK the changes are applied before
        // the row is re-read, so the refreshed text reflects the saved state.
        if (resultCode != Activity.RESULT_OK)
            return;

        this.settingsController.saveChanges();
        this.updateForecastProvider();
    }

    private void onCurrentSettingsResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        this.settingsController.saveChanges();
        this.updateCurrentProvider();
    }
}
