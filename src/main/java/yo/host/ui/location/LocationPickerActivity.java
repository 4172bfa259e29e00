/*
 * Hosts a LocationPickerFragment in the fragment_placeholder container of the
 * location_picker_activity layout, and sends back presses to that fragment before the default back
 * handling.
 */
package yo.host.ui.location;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;

public class LocationPickerActivity extends BaseActivity {
    public LocationPickerActivity() {
        super(YoHost.getInstance().requestLoader, R.id.fragment_placeholder);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return createFragment2(savedInstanceState);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_picker_activity);
    }

    protected LocationPickerFragment createFragment2(Bundle savedInstanceState) {
        return new LocationPickerFragment();
    }

    /**
     * The fragment's search controller gets the first chance at a back press. Only when it returns
     * false does the default back handling run, and the transition animation is turned off either
     * way.
     */
    @Override
    protected void handleBack() {
        LocationPickerFragment fragment = (LocationPickerFragment) getContentFragment();
        boolean result = false;
        if (fragment != null) {
            result = fragment.handleBackPressed();
        }
        if (!result) {
            super.onBackPressed();
        }
        overridePendingTransition(0, 0);
    }
}
