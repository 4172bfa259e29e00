/*
 * Hosts LocationPropertiesFragment below a toolbar with an up arrow, and lets the fragment handle
 * back presses before the activity does.
 */
package yo.host.ui.location.properties;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;

/**
 * Properties of one location (name, landscape, weather providers); the LocationPropertiesFragment
 * reads its extras ("extra_location_id", "extra_is_home", "canDelete") from this activity's intent.
 */
public class LocationPropertiesActivity extends BaseActivity {
    public LocationPropertiesActivity() {
        super(YoHost.getInstance().requestLoader, R.id.fragment_placeholder);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_toolbar_activity);
        Toolbar appBar = findViewById(R.id.toolbar);
        setSupportActionBar(appBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        // Builds a new fragment each time; the cast in handleBack relies on the content fragment
        // being of this type.
        return new LocationPropertiesFragment();
    }

    @Override
    protected void handleBack() {
        // The fragment saves the changes and finishes with its result.
        LocationPropertiesFragment fragment = (LocationPropertiesFragment) getContentFragment();
        // A null fragment or a false return from handleBackPressed falls back to the default back
        // handling; true means the fragment took the press.
        if (fragment == null || !fragment.handleBackPressed()) {
            super.handleBack();
        }
    }
}
