/*
 * Hosts LandscapeOrganizerFragment and closes with whatever result the fragment's view model
 * publishes. A new fragment gets the intent extras as arguments and is observed through its
 * callback; after recreation setupContent finds the fragment already in the placeholder and
 * observes it instead. Each result is written into an Intent and returned with its result code,
 * which ends the activity.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.landscape.livedata.LandscapeOrganizerViewModel;
import yo.host.ui.landscape.viewmodel.data.model.LandscapeOrganizerResult;
import yo.lib.android.BaseActivity;

public class LandscapeOrganizerActivity extends BaseActivity {
    private LandscapeOrganizerViewModel viewModel;

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = createOrganizerFragment(savedInstanceState);
        return fragment;
    }

    public LandscapeOrganizerActivity() {
        // BaseActivity receives the host's request loader and the container id the fragment is
        // placed in.
        super(YoHost.getInstance().requestLoader, R.id.fragment_placeholder);
    }
    
    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.landscape_organizer_activity);

        // Covers a fragment already in the placeholder, such as one restored after recreation, on
        // which this activity instance never registered the callback from createOrganizerFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (fragment != null) {
            observeFragment(fragment);
        }
    }

    private void finishWithSelection(LandscapeOrganizerResult selectionResult) {
        Intent intent = new Intent();
        // The result writes its own extras into the intent, and its resultCode becomes the
        // activity result.
        selectionResult.writeTo(intent);
        finishWithResult(selectionResult.resultCode, intent);
    }

    protected void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    protected LandscapeOrganizerFragment createOrganizerFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
        fragment.setArguments(getIntent().getExtras());
        fragment.callbacks.add(fragment1 -> {
            attachFragment(fragment1);
        });
        return fragment;
    }

    private void attachFragment(Fragment fragment) {
        observeFragment(fragment);
    }

    private void observeFragment(Fragment fragment) {
        // The view model is scoped to the fragment, so the activity reads the instance the
        // fragment writes to; using the fragment as lifecycle owner ties the observation to the
        // fragment's lifecycle.
        viewModel = ViewModelProviders.of(fragment).get(LandscapeOrganizerViewModel.class);
        viewModel.getResult().observe(fragment, result -> onSelectionResult(result));
    }

    private void onSelectionResult(LandscapeOrganizerResult result) {
        finishWithSelection(result);
    }
}
