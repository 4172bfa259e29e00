/*
 * Subclasses leanback's search fragment to adapt its SearchResultProvider to a three-method
 * listener, to queue work until the views exist, and to expose the speech helpers and bar views
 * under its own names. The ready flag follows the view lifecycle: true after onViewCreated, false
 * from onDestroyView. Work queued while the views are gone therefore runs when they are next
 * created.
 */
package yo.tv.api25copy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.SearchBar;

import java.util.ArrayList;
import java.util.List;

import yo.app.R;

/**
 * Leanback's search screen with the query callbacks in one listener, speech helpers and access
 * to the parts of the search bar.
 */
public class SearchSupportFragment extends androidx.leanback.app.SearchSupportFragment {

    /**
     * Lets one object supply the results adapter and handle both query changes and submissions.
     */
    public interface SearchQueryListener {
        ObjectAdapter getAdapter();

        boolean onQueryChanged(String query);

        boolean onQuerySubmitted(String query);
    }

    /**
     * Actions are queued in call order and run in that same order.
     */
    private final List<Runnable> pendingWhenReady = new ArrayList<>();
    private boolean ready;

    public void setSearchQueryListener(final SearchQueryListener listener) {
        setSearchResultProvider(new SearchResultProvider() {
            @Override
            public ObjectAdapter getResultsAdapter() {
                // The adapter is asked from the listener each time leanback requests it, not
                // stored here.
                return listener.getAdapter();
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                return listener.onQueryChanged(newQuery);
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return listener.onQuerySubmitted(query);
            }
        });
    }

    /**
     * Runs the action once the fragment's views exist, at once if they already do.
     */
    public void runWhenReady(Runnable action) {
        if (ready) {
            action.run();
            return;
        }
        pendingWhenReady.add(action);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready = true;
        // The list is copied before running, so an action may call runWhenReady without changing
        // the list being looped over; ready is already true, so such calls run at once.
        List<Runnable> actions = new ArrayList<>(pendingWhenReady);
        pendingWhenReady.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    @Override
    public void onDestroyView() {
        // Set before super, so any call from here until the next onViewCreated is queued instead
        // of touching views that are going away.
        ready = false;
        super.onDestroyView();
    }

    public Intent createSpeechIntent() {
        return getRecognizerIntent();
    }

    /**
     * Puts the recognizer's best result into the search bar, and submits it if asked.
     */
    public void handleSpeechResult(Intent data, boolean submit) {
        setSearchQuery(data, submit);
    }

    public SearchBar getSearchBar() {
        // getView() is null before the views are created and after they are destroyed, so these
        // getters belong to the ready window, for example inside runWhenReady.
        return getView().findViewById(R.id.lb_search_bar);
    }

    public View getOrbView() {
        return getView().findViewById(R.id.lb_search_bar_speech_orb);
    }

    public View getBadgeView() {
        return getView().findViewById(R.id.lb_search_bar_badge);
    }

    /**
     * The box that holds the text field, right of the speech orb.
     */
    public View getMicView() {
        return getView().findViewById(R.id.lb_search_bar_items);
    }
}
