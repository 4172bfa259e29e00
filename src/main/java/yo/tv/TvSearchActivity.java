/*
 * Hosts LocationSearchFragment in the search_dock container of its layout.
 */
package yo.tv;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import yo.app.R;

/**
 * TV location search. Started for a result with extraLocationServerUrl and extraLanguage; it
 * answers extraLocationId and extraName for the chosen place.
 */
public class TvSearchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tv_search_activity);
        // Added only on a fresh start; after recreation the fragment manager restores the
        // fragment, and replacing it again would build a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.search_dock, new LocationSearchFragment())
                    .commit();
        }
    }
}
