/*
 * Shows a compact location search inside the picker activity and turns the user's choice into that
 * activity's result. A LocationSearchController is built in onCreate, bound to the inflated search
 * view and the activity's placeholder container when the view is created, and opened on resume if
 * it is not already shown. When the controller fires closeResults, the chosen id is recorded in
 * recents, returned under "locationId", and the activity finishes without animation. Back presses
 * and activity results are passed through to the controller and its result controller.
 */
package yo.host.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import yo.app.ActivityResultController;
import yo.app.R;
import yo.host.YoHost;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.android.BaseFragment;
import yo.lib.model.location.LocationManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class LocationPickerFragment extends BaseFragment {
    private LocationSearchView searchView;
    private ActivityResultController activityResultHandler;
    private LocationSearchController searchController;
    private ViewGroup placeholderView;

    public LocationPickerFragment() {
        setLogTag("LocationPickerFragment");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The result controller is handed to the search controller below, so results routed
        // through onActivityResult reach the search flow.
        activityResultHandler = new ActivityResultController(17);
        searchController = new LocationSearchController(this);
        searchController.setCompactMode(true);
        searchController.setActivityResultController(this.activityResultHandler);
    }

    /**
     * Example: selecting the non-home id "123" adds it to recents if it is absent and returns it
     * as locationId with RESULT_OK, then the activity finishes without a transition.
     */
    private void onSelectionResult(Event e) {
        LocationSearchController.LocationSelection selection = (LocationSearchController.LocationSelection) e;
        saveRecentLocation(selection.locationId, selection.isHome);
        String resultingLocationId;
        Intent data = new Intent();
        if (selection.isHome) {
            resultingLocationId = "#home";
        } else {
            resultingLocationId = selection.locationId;
        }
        data.putExtra("locationId", resultingLocationId);
        // An empty resulting id downgrades RESULT_OK to RESULT_CANCELED; a home selection always
        // returns "#home".
        this.getActivity().setResult(Activity.RESULT_OK, data);
        if (TextUtils.isEmpty(resultingLocationId)) {
            this.getActivity().setResult(Activity.RESULT_CANCELED);
        }
        this.getActivity().finish();
        this.getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Empty ids and home selections are never stored. An id already in recents writes nothing, so
     * only a new id leads to the put-and-purge followed by apply.
     */
    private void saveRecentLocation(String id, boolean isHome) {
        if (TextUtils.isEmpty(id) || isHome) {
            return;
        }
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        if (manager.hasRecent(id)) {
            return;
        }
        manager.putToRecentsAndPurgeOld(id);
        manager.apply();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.location_picker_fragment, parent, false);
        searchView = (LocationSearchView) fragmentView.findViewById(R.id.search_view_root);
        searchView.init();
        // The placeholder comes from the activity layout, not from this fragment's view; it is the
        // container that LocationPickerActivity passes to its base class.
        placeholderView = (ViewGroup) getActivity().findViewById(R.id.fragment_placeholder);
        searchController.closeResults.add((EventListener<Event>) (e)->{
            onSelectionResult(e);
        });
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener added in createContentView keeps a recreated view from registering
        // a second selection handler.
        searchController.closeResults.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!searchController.isShown()) {
            searchController.open(searchView, placeholderView);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.activityResultHandler.onActivityResult(requestCode, resultCode, data, true)) {
            return;
        }
    }

    @Override
    public void onViewDestroyed() {
        searchController.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        return searchController.handleBackPressed();
    }
}
