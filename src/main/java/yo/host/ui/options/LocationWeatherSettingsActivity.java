/*
 * Builds a toolbar screen and fills it with a WeatherPropertiesFragment for whichever location is
 * selected when the fragment is created. setupContent prepares the toolbar and title, and
 * createFragment passes the location id and the name flag as fragment arguments.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import rs.lib.calendar.Strings;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.weather.WeatherPropertiesFragment;
import yo.lib.android.BaseActivity;

/**
 * Weather providers of the selected location: hosts a WeatherPropertiesFragment that shows the
 * location's name.
 */
public class LocationWeatherSettingsActivity extends BaseActivity {
    public LocationWeatherSettingsActivity() {
        super(YoHost.getInstance().requestLoader, R.id.fragment_placeholder);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_toolbar_activity);
        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        appBar.setNavigationOnClickListener(v -> onBackPressed());
        // getSupportActionBar() is non-null here only because setSupportActionBar was called just
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.get("Weather"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        Bundle args = new Bundle();
        // The selected id is read once, when the fragment is made, so a later change of the
        // selected location does not reach this screen.
        args.putString("extra_location_id", YoHost.getInstance().getModel().getLocationManager().getSelectedId());
        // Tells the fragment to show the location's name.
        args.putBoolean("arg_show_location_name", true);
        WeatherPropertiesFragment fragment = new WeatherPropertiesFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
