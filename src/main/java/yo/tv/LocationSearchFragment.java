package yo.tv;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SearchBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.calendar.Strings;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.util.CharUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.LocationServer;
import yo.tv.api25copy.SearchSupportFragment;

public class LocationSearchFragment extends SearchSupportFragment implements
        SearchSupportFragment.SearchQueryListener {

    private String language;
    private String serverUrl;
    private ArrayObjectAdapter resultsAdapter;
    private TextView hintView;
    private JsonDownloadTask searchRequest;
    private AsyncTask2.CompletionCallback errorHandler;
    private SearchRunnable searchRunnable = new SearchRunnable();
    private final Handler handler = new Handler();
    private Exception lastError;
    private LocationInfoLoadFragment locationLoadFragment;
    private String locationId;
    private String locationName;
    private String query;
    private EventListener searchListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onSearchResult((Event) event);
        }

        // On error the request is kept and its listener stays attached, so the retry row can
        // resume the same task through the saved callback.
        public void onSearchResult(Event event) {
            AsyncTask2 task = (AsyncTask2) event;
            JsonDownloadTask request = searchRequest;
            Exception error = request.getError();
            resultsAdapter.clear();
            if (error != null) {
                DebugLog.logDebug("onLoadFinish(), error...\n" + error.getMessage());
                // Flags the failed task so the retry row can resume it through the callback saved
                // below.
                task.markFlagged();
                SearchItem item = new SearchItem("error", Strings.get("Network error") + ". " + Strings.get("Click to try again."), null);
                Row textRow = new Row(item);
                resultsAdapter.add(textRow);
                errorHandler = task.getCallback();
                lastError = error;
                return;
            }

            // Only reached on success: detach and drop the request so a later query starts a fresh
            // one.
            searchRequest.onFinishSignal.remove(this);
            searchRequest = null;

            if (request.isCancelled()) {
                return;
            }

            boolean cjk = CharUtils.INSTANCE.containsCjk(query);

            JSONArray jsonArray = request.getJsonArray();
            int n = jsonArray.length();
            // Mirrors the input rule: "Nothing was found" appears only for CJK text or queries of
            // 3+ characters.
            if (n == 0 && (cjk || query.length() > 2)) {
                Row row = new Row(
                        new SearchItem("info", Strings.format("Nothing was found for \"{0}\"", query), null));
                resultsAdapter.add(row);
            }

            // A malformed entry stops the loop; rows already added stay in the list.
            for (int i = 0, count = jsonArray.length(); i < count; i++) {
                try {
                    JSONObject o = (JSONObject) jsonArray.get(i);
                    String geoname_id = o.getString("geoname_id");
                    String value = o.getString("value");
                    String displayName = JsonUtil.toJsonString(o);
                    Row r = new Row(new SearchItem(geoname_id, value, displayName));
                    resultsAdapter.add(r);
                } catch (JSONException e) {
                    DebugLog.logException(e);
                    break;
                }
            }
        }
    };

    private EventListener locationListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onLocationInfoLoaded((Event) event);
        }

        // The loader is cleared even when info is null, so a new location request can start
        // without hitting the single-instance check.
        public void onLocationInfoLoaded(Event event) {
            locationLoadFragment.finishSignal.remove(this);
            String locationId = locationLoadFragment.locationId;
            LocationInfo info = locationLoadFragment.info;
            locationLoadFragment = null;
            if (info != null) {
                setResultAndFinish(locationId, info);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(" - " + Strings.get("Location Search"));

        serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
        if (serverUrl == null) {
            throw new RuntimeException("myServerUrl is null");
        }

        language = getActivity().getIntent().getStringExtra("extraLanguage");

        resultsAdapter = new ArrayObjectAdapter(new SearchResultPresenter());

        setSearchQueryListener(this);
        setOnItemViewClickedListener(new ResultClickListener());

        // Without the audio permission speech input goes through an external recognizer activity
        if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            // Defers the launch until the fragment reports it is ready.
            runWhenReady(()-> launchSpeechRecognizer());
        }
    }

    private void launchSpeechRecognizer() {
        try {
            // Request code 16 must match the check in onActivityResult.
            startActivityForResult(createSpeechIntent(), 16);
        }
        catch (ActivityNotFoundException e) {
            DebugLog.logExceptionWithMessage("Cannot find activity for speech recognizer", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hintView = (TextView) getActivity().findViewById(R.id.search_underline_hint);
        hintView.setText(Strings.get("Enter at least 3 characters"));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Drops pending debounced searches so none fire while paused.
        handler.removeCallbacksAndMessages(null);
        if (searchRequest != null) {
            searchRequest.cancel();
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the recognizer started with code 16 is used.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            handleSpeechResult(data, true);
        }
    }

    @Override
    public ObjectAdapter getAdapter() {
        return resultsAdapter;
    }

    @Override
    public boolean onQueryChanged(String query) {
        resultsAdapter.clear();
        hintView.setVisibility(View.GONE);

        boolean cjk = CharUtils.INSTANCE.containsCjk(query);
        // Non-CJK queries need at least 3 characters; CJK text may be shorter because single
        // characters carry more meaning.
        boolean hide = !cjk && query.length() < 3;
        if (hide) {
            handler.removeCallbacks(searchRunnable);
            return false;
        }

        if (!TextUtils.isEmpty(query)) {
            searchRunnable.query = query;
            handler.removeCallbacks(searchRunnable);
            // Debounce: each keystroke restarts a 300 ms delay, so typing "Pari" quickly sends one
            // request, not four.
            handler.postDelayed(searchRunnable, 300);
        }

        return true;
    }

    @Override
    public boolean onQuerySubmitted(String query) {
        resultsAdapter.clear();

        boolean cjk = CharUtils.INSTANCE.containsCjk(query);
        boolean hide = !cjk && query.length() < 3;
        hintView.setVisibility(hide ? View.VISIBLE : View.GONE);

        if (hide) {
            // Place the hint below the search bar, right of the orb, badge and mic views
            int offset = getResources().getDimensionPixelSize(R.dimen.base_content_margin);

            View orb = getOrbView();
            int x = orb.getWidth();
            if (orb.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) orb.getLayoutParams();
                x += MarginLayoutParamsCompat.getMarginStart(lp);
            }

            View badge = getBadgeView();
            if (badge.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) badge.getLayoutParams();
                x += MarginLayoutParamsCompat.getMarginStart(lp);
            }

            View mic = getMicView();
            if (mic.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) mic.getLayoutParams();
                x += MarginLayoutParamsCompat.getMarginStart(lp);
            }

            SearchBar searchBar = getSearchBar();
            int y = searchBar.getHeight();
            if (searchBar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) searchBar.getLayoutParams();
                y += lp.topMargin;
            }

            y += offset;

            hintView.setX(x);
            hintView.setY(y);
        }

        // Here cjk already implies !hide, so this branch runs whenever the query is long enough.
        if (cjk || !hide) {
            if (!TextUtils.isEmpty(query)) {
                searchRunnable.query = query;
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 300);
            }

            return true;
        }

        handler.removeCallbacks(searchRunnable);

        return false;
    }

    private boolean hasPermission(final String permission) {
        Context context = getActivity();
        return PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(permission, context.getPackageName());
    }

    /**
     * Starts search for query.
     */
    private void startSearch(String query) {
        // Stored so the result handler can build the "Nothing was found" message and apply the
        // length rule.
        this.query = query;

        if (searchRequest != null) {
            // Cancels the previous request; its result handler then returns without adding rows.
            searchRequest.cancel();
        }

        String url = LocationServer.geti().composeLocationSearchUrl(serverUrl, query, language, 100, "tv");

        // Without a URL, no request starts and no "Loading" row is shown.
        if (url == null) {
            return;
        }

        SearchItem item = new SearchItem("info", Strings.get("Loading") + "...", null);
        Row row = new Row(item);
        resultsAdapter.add(row);

        searchRequest = new JsonDownloadTask(url);
        searchRequest.onFinishSignal.add(searchListener);
        searchRequest.start();
    }

    private void requestLocation(String id, String name) {
        // A location already in the collection finishes at once, with no loader screen.
        LocationInfo info = LocationInfoCollection.geti().get(id);

        // locationName is kept because setResultAndFinish reads it for the result extras.
        locationId = id;
        locationName = name;

        if (info != null) {
            setResultAndFinish(id, info);
            return;
        }

        if (locationLoadFragment != null) {
            // Only one loader may run at a time; locationListener clears the field when it
            // finishes.
            throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
        }

        locationLoadFragment = new LocationInfoLoadFragment();
        locationLoadFragment.locationId = id;
        locationLoadFragment.title = name;
        locationLoadFragment.finishSignal.add(locationListener);
        getActivity().getFragmentManager().beginTransaction().replace(R.id.main_dock, locationLoadFragment).addToBackStack(null).commit();
    }

    private void setResultAndFinish(String id, LocationInfo info) {
        if (info == null) {
            DebugLog.failWithMessage("info is null, skipped");
            return;
        }

        // The id is normalized again here because locationListener passes the loader's id
        // directly.
        id = LocationUtil.normalizeId(id);

        Intent intent = new Intent();
        intent.putExtra("extraLocationId", id);
        intent.putExtra("extraName", locationName);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private final class ResultClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            LocationSearchFragment.SearchItem searchItem = (LocationSearchFragment.SearchItem) item;

            // The error row resumes the failed request through the saved callback and clears the
            // list.
            if (Utils.areEqual(searchItem.kind, "error")) {
                errorHandler.onCompleted(true, true);
                resultsAdapter.clear();
                return;
            }

            // Info rows such as "Loading" and "Nothing was found" do nothing on click.
            if (Utils.areEqual(searchItem.kind, "info")) {
                return;
            }

            JSONObject jsonObject = null;
            try {
                // The third constructor argument holds the display name from the search results; a
                // parse failure leaves jsonObject null.
                jsonObject = new JSONObject(searchItem.geonameId);
            } catch (JSONException e) {
                DebugLog.logException(e);
            }

            String id = JsonUtil.getString(jsonObject, "geoname_id");
            id = LocationUtil.normalizeId(id);
            String name = JsonUtil.getString(jsonObject, "name");

            requestLocation(id, name);
        }
    }

    /**
     * Row header for a result; kind is "error", "info" or a geoname id.
     */
    private static class SearchItem extends HeaderItem {
        public String title;
        public String kind;
        public String geonameId;

        public SearchItem(String kind, String title, String geonameId) {
            super(title);
            this.title = title;
            this.kind = kind;
            this.geonameId = geonameId;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private class SearchRunnable implements Runnable {

        public String query;

        @Override
        public void run() {
            startSearch(query);
        }
    }

}
