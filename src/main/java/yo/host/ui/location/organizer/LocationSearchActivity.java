/*
 * Runs a location search against a server URL passed in the intent and returns the chosen
 * location's id and name as the activity result. While the user types, the SearchView switches
 * between a recents cursor and its default suggestions. Submitting a query, or receiving a SEARCH
 * intent, downloads JSON results into a list. A list row, or a VIEW intent carrying suggestion
 * data, goes through selectLocation: cached info finishes at once, and otherwise the location's
 * info is downloaded first. Both downloads share the progress, error and retry views, and a new
 * download cancels the one still held in its field.
 */
package yo.host.ui.location.organizer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.util.CharUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

public class LocationSearchActivity extends BaseActivity {
    private static final String[] FROM_COLUMNS = new String[]{"suggest_text_1"};
    private static final int[] TO_VIEWS = new int[]{R.id.title};
    /**
     * True when the starter asked for recents; then queries of up to two characters show recent
     * locations instead of server suggestions.
     */
    private boolean showRecents;
    /**
     * Set when no server URL was supplied; the search view is then left unconfigured and
     * performSearch does nothing.
     */
    private boolean unexpectedState = false;
    private String serverUrl;
    private LinearLayout progressContainer;
    private ListView searchList;
    private View searchContent;
    private View errorView;
    private Button retryButton;
    private SearchView searchView;
    private CursorAdapter recentsAdapter;
    private SearchResultAdapter adapter;
    private String language;
    /**
     * The last query sent to the server, shown in the "Nothing was found" row.
     */
    private String query;
    /**
     * Set by selectLocation and read again when the info download finishes, so they always hold
     * the latest pick.
     */
    private String selectedLocationId;
    private boolean initialHomeSearch;
    /**
     * The current search download; the finish listener sets it back to null.
     */
    private JsonDownloadTask loadTask;
    private EventListener loadListener = new EventListener() {
        public void onEvent(Object event) {
            onLoadFinished((Event) event);
        }

        // On error the task is flagged, the retry button is wired to this task, and the listener
        // is not removed on this path.
        private void onLoadFinished(Event event) {
            AsyncTask2 task = (AsyncTask2) event;
            JsonDownloadTask loadTask = (JsonDownloadTask) task.getTargetTask();
            LocationSearchActivity.this.progressContainer.setVisibility(View.GONE);
            LibException error = loadTask.getError();
            if (error != null) {
                DebugLog.logDebug("onLoadFinish(), error..." + "\n" + error.getInternalDetail());
                task.markFlagged();
                LocationSearchActivity.this.errorView.setVisibility(View.VISIBLE);
                LocationSearchActivity.this.retryButton.setVisibility(View.VISIBLE);
                LocationSearchActivity.this.retryButton.setOnClickListener(view -> onRetryClick(task, view));
                return;
            }

            // The finished task is detached, and the field is cleared only if it still holds that
            // task. Both happen before the cancel check, so a cancelled run leaves no stale task.
            loadTask.onFinishSignal.remove(this);
            if (LocationSearchActivity.this.loadTask == loadTask) {
                LocationSearchActivity.this.loadTask = null;
            }

            if (loadTask.isCancelled()) {
                return;
            }

            LocationSearchActivity.this.showSearchContent();
            JSONArray array = loadTask.getJsonArray();
            // An empty array yields one placeholder row whose locationId is "error"; the item
            // click listener ignores that id, so the row can't be selected.
            if (array.length() == 0) {
                String message = Strings.format("Nothing was found for \"{0}\"", LocationSearchActivity.this.query);
                SearchResult result = new SearchResult(message, "error", message);
                LocationSearchActivity.this.adapter.add(result);
                return;
            }

            // Each element needs geoname_id, value and feature_code. Example:
            // {"geoname_id":"42","value":"Oslo","feature_code":"AIRP"} becomes a row titled Oslo
            // with id "42" and the airport icon. A JSONException ends the loop and keeps the rows
            // already added.
            for (int i = 0, n = array.length(); i < n; ++i) {
                try {
                    JSONObject element = (JSONObject) array.get(i);
                    String geonameId = element.getString("geoname_id");
                    String name = element.getString("value");
                    String jsonText = JsonUtil.toJsonString(element);
                    String featureCode = element.getString("feature_code");

                    SearchResult result = new SearchResult(name, geonameId, jsonText);
                    if ("AIRP".equals(featureCode)) {
                        result.iconResId = R.drawable.ic_airport_24px;
                    }
                    LocationSearchActivity.this.adapter.add(result);
                } catch (JSONException exception) {
                    DebugLog.logException(exception);
                    break;
                } catch (Exception exception) {
                    // When DebugFlags.enabled, any other failure is rethrown with the search URL
                    // attached; otherwise the loop just stops.
                    if (DebugFlags.enabled) {
                        RuntimeException error2 = new RuntimeException("searchUrl=" + loadTask.getUrl());
                        error2.initCause(exception);
                        throw error2;
                    }
                    break;
                }
            }
        }

        // Hides the error views, shows progress again and hands the flagged task back to its
        // callback.
        private void onRetryClick(AsyncTask2 task, View view) {
            LocationSearchActivity.this.errorView.setVisibility(View.GONE);
            LocationSearchActivity.this.retryButton.setVisibility(View.GONE);
            LocationSearchActivity.this.progressContainer.setVisibility(View.VISIBLE);
            task.getCallback().onCompleted(true, true);
        }
    };
    /**
     * The name taken from the picked row or suggestion. When it is set, it replaces the downloaded
     * info's name and is returned as extraName.
     */
    private String selectedLocationName;
    private LocationInfoDownloadTask infoTask;
    private EventListener infoListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onInfoLoadFinished((Event) event);
        }

        // Reads the task from the infoTask field rather than from the event, which relies on
        // loadLocationInfo detaching any older task first. A cancelled task is detached and
        // cleared. An error leaves it in the field and shows retry. Success detaches it, applies
        // selectedLocationName if present, and finishes with the info.
        public void onInfoLoadFinished(Event event) {
            AsyncTask2 task = (AsyncTask2) event;
            LocationSearchActivity.this.progressContainer.setVisibility(View.GONE);
            LocationInfo info = LocationSearchActivity.this.infoTask.getInfo();
            if (LocationSearchActivity.this.infoTask.isCancelled()) {
                LocationSearchActivity.this.infoTask.onFinishSignal.remove(this);
                LocationSearchActivity.this.infoTask = null;
                return;
            }
            if (LocationSearchActivity.this.infoTask.getError() != null) {
                task.markFlagged();
                LocationSearchActivity.this.errorView.setVisibility(View.VISIBLE);
                LocationSearchActivity.this.retryButton.setVisibility(View.VISIBLE);
                LocationSearchActivity.this.retryButton.setOnClickListener(view -> onRetryClick(task, view));
                return;
            }
            LocationSearchActivity.this.showSearchContent();
            LocationSearchActivity.this.infoTask.onFinishSignal.remove(this);
            LocationSearchActivity.this.infoTask = null;
            if (LocationSearchActivity.this.selectedLocationName != null) {
                info.setName(LocationSearchActivity.this.selectedLocationName);
                info.apply();
            }
            LocationSearchActivity.this.finishWithLocation(LocationSearchActivity.this.selectedLocationId, info);
        }

        // Hides the error label, shows progress and hands the flagged task back to its callback.
        private void onRetryClick(AsyncTask2 task, View view) {
            LocationSearchActivity.this.errorView.setVisibility(View.GONE);
            LocationSearchActivity.this.progressContainer.setVisibility(View.VISIBLE);
            task.getCallback().onCompleted(true, true);
        }
    };
    private Drawable closeDrawable;
    private ImageView closeButton;
    /**
     * Rows hold the raw element JSON. The id is read from geoname_id and normalized, and the name
     * comes from the "name" key, not from the "value" key used for the row title.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            SearchResult item = (SearchResult) LocationSearchActivity.this.adapter.getItem(pos);
            if ("error".equals(item.locationId)) {
                return;
            }
            String jsonText = item.jsonText;
            // A parse error is only logged, and the lookups below then run with a null object.
            JSONObject object = null;
            try {
                object = new JSONObject(jsonText);
            } catch (JSONException e) {
                DebugLog.logException(e);
            }
            String locationId = LocationUtil.normalizeId(JsonUtil.getString(object, "geoname_id"));
            String locationName = JsonUtil.getString(object, "name");
            // When DebugFlags.enabled, a missing id fails here instead of reaching selectLocation.
            if (DebugFlags.enabled && locationId == null) {
                throw new RuntimeException("locationId is null for item, name=" + locationName + ", jsonText..." + "\n" + jsonText);
            }
            LocationSearchActivity.this.selectLocation(locationId, locationName);
        }
    };
    private TextView hintLabel;
    private CursorAdapter suggestionsAdapter;
    private TextView searchHint;

    public LocationSearchActivity() {
        super(YoHost.getInstance().requestLoader);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_search);
        Toolbar toolbar = this.getToolbar();
        toolbar.setNavigationIcon(androidx.core.graphics.drawable.DrawableCompat.wrap(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_up)));
        toolbar.setNavigationOnClickListener((view) -> {
            onNavigationClick(view);
        });
        this.searchView = (SearchView) this.findViewById(R.id.search_view);
        this.searchHint = (TextView) this.findViewById(R.id.search_hint);
        this.searchHint.setText(Strings.get("Enter at least 3 characters"));
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting intent sets the mode through extra_show_recents, extraServerUrl,
        // extraLanguage and initialHomeSearch.
        this.showRecents = this.getIntent().getBooleanExtra("extra_show_recents", false);

        this.serverUrl = this.getIntent().getStringExtra("extraServerUrl");

        // Without a server URL the search view is never set up, but the other views below are
        // still found so handleIntent can run.
        if (this.serverUrl == null) {
            this.unexpectedState = true;
            DebugLog.reportAssertNoDetail("LocationSearchActivity.enterUnexpectedState");
        } else {
            this.language = this.getIntent().getStringExtra("extraLanguage");
            this.initialHomeSearch = this.getIntent().getBooleanExtra("initialHomeSearch", false);
            this.setupSearchView();
        }

        this.searchContent = this.findViewById(R.id.search_content);
        this.adapter = new SearchResultAdapter(this, new ArrayList<SearchResult>());
        this.searchList = (ListView) this.findViewById(R.id.search_list);
        this.searchList.setAdapter(this.adapter);
        this.searchList.setOnItemClickListener(this.itemClickListener);
        this.hintLabel = (TextView) this.findViewById(R.id.hintLabel);
        this.progressContainer = (LinearLayout) this.findViewById(R.id.search_progress_container);
        this.errorView = this.findViewById(R.id.errorView);
        ((TextView) this.errorView.findViewById(R.id.label)).setText(Strings.get("Error"));
        this.errorView.setVisibility(View.GONE);
        this.retryButton = (Button) this.findViewById(R.id.retryButton);
        this.retryButton.setText(Strings.get("Retry"));
        this.retryButton.setVisibility(View.GONE);
        // Runs last because handleIntent may use hintLabel and start a search that needs
        // progressContainer and searchContent.
        this.handleIntent(this.getIntent());
    }

    private void onNavigationClick(View view) {
        navigateUp(this, null);
    }

    /**
     * Configures the SearchView: searchable info, close button, query hint, listeners and the
     * first query.
     */
    private void setupSearchView() {
        SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        this.searchView.setIconified(false);

        try {
            // Reads SearchView's private mCloseButton through reflection. If that field is absent
            // or inaccessible, closeButton stays null and the text listener skips the close-button
            // update.
            Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);
            this.closeButton = (ImageView) closeButtonField.get(this.searchView);
            this.closeDrawable = this.closeButton.getDrawable();
        } catch (Exception e) {
            DebugLog.logExceptionWithMessage("Error finding close button", e);
        }

        this.searchView.setQueryHint(Strings.get("Location Search"));
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The minimum length is computed from the trimmed query. With a minimum of 3, "ab"
                // shows the hint and clears the results, "12" clears them without the hint, and
                // "abc" or "1234" are searched.
                String trimmedQuery = query.trim();
                boolean isNumericQuery = org.apache.commons.lang3.StringUtils.isNumeric(trimmedQuery);
                int minQueryLength = LocationSearchController.getMinQueryLength(trimmedQuery);
                boolean showMessage;
                boolean callback;
                if (query.length() > 0 && query.length() < minQueryLength && !isNumericQuery) {
                    showMessage = true;
                    callback = false;
                } else {
                    showMessage = false;
                    callback = true;
                }

                if (query.length() < minQueryLength && isNumericQuery) {
                    callback = false;
                }

                LocationSearchActivity.this.searchHint.setVisibility(showMessage ? View.VISIBLE : View.GONE);
                if (!callback) {
                    LocationSearchActivity.this.adapter.clear();
                    return true;
                }

                LocationSearchActivity.this.performSearch(trimmedQuery);
                LocationSearchActivity.this.searchView.clearFocus();
                LocationSearchActivity.this.searchList.requestFocus();
                // During the first home search, the hint label is hidden once a search starts.
                if (LocationSearchActivity.this.initialHomeSearch) {
                    LocationSearchActivity.this.hintLabel.setVisibility(View.GONE);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // With showRecents, " ab " trims to "ab" and keeps the recents adapter, while
                // "abc" switches to the default suggestions adapter; without showRecents the
                // default adapter is always used. Adapters are only swapped when the current one
                // is the wrong kind.
                query = query.trim();
                boolean hasQuery = query.length() > 0;
                boolean searchMode = query.length() > 2 || !LocationSearchActivity.this.showRecents;
                LocationSearchActivity.this.searchHint.setVisibility(View.GONE);
                if (searchMode && LocationSearchActivity.this.searchView.getSuggestionsAdapter() == LocationSearchActivity.this.recentsAdapter) {
                    DebugLog.logDebugTagged("LocationSearchActivity", "onQueryTextChange: switching to search suggestions adapter");
                    LocationSearchActivity.this.searchView.setSuggestionsAdapter(LocationSearchActivity.this.suggestionsAdapter);
                } else if (!searchMode && LocationSearchActivity.this.searchView.getSuggestionsAdapter() != LocationSearchActivity.this.recentsAdapter) {
                    DebugLog.logDebugTagged("LocationSearchActivity", "onQueryTextChange: switching to recents adapter");
                    LocationSearchActivity.this.searchView.setSuggestionsAdapter(LocationSearchActivity.this.recentsAdapter);
                }

                // An empty query disables the close button and shows a transparent drawable in its
                // place.
                if (LocationSearchActivity.this.closeButton != null) {
                    LocationSearchActivity.this.closeButton.setEnabled(hasQuery);
                    LocationSearchActivity.this.closeButton.setImageDrawable(hasQuery ? LocationSearchActivity.this.closeDrawable : LocationSearchActivity.this.getResources().getDrawable(R.drawable.transparent));
                }

                // Returning false lets SearchView carry on with its default handling of the
                // change.
                return false;
            }
        });

        // The adapter SearchView built from the searchable info is kept before any swap, so it can
        // be restored later.
        this.suggestionsAdapter = this.searchView.getSuggestionsAdapter();
        // The recents cursor starts unfiltered, because an empty filter matches every recent
        // location.
        this.recentsAdapter = new RecentsCursorAdapter(this, this.buildRecentsCursor("", 70));
        DebugLog.logDebugFormatted("LocationSearchActivity", "setupSearchView: myShowRecents=%b", Boolean.valueOf(this.showRecents));

        // Neither branch submits. Recents mode starts with an empty box so recents show first;
        // otherwise the intent's "query" extra fills the box.
        if (this.showRecents) {
            this.searchView.setSuggestionsAdapter(this.recentsAdapter);
            this.searchView.setQuery("", false);
        } else {
            String query = this.getIntent().getStringExtra("query");
            this.searchView.setQuery(query, false);
        }
    }

    /**
     * Maps suggest_text_1 to the title view. Filtering rebuilds the cursor from recents with the
     * trimmed filter text, and a null filter means no filter.
     */
    private class RecentsCursorAdapter extends SimpleCursorAdapter {
        public RecentsCursorAdapter(Context context, Cursor c) {
            super(context, R.layout.location_search_activity_recent_item, c, FROM_COLUMNS, TO_VIEWS, 0);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence filter) {
            String string = filter == null ? "" : filter.toString();
            return LocationSearchActivity.this.buildRecentsCursor(string.trim(), 70);
        }
    }

    /**
     * Rows keep the recents order and must match the filter as a case-insensitive name prefix.
     * Example: recents ["a","b"] named Oslo and Bergen with filter "os" give one row (0, "Oslo",
     * "", "recent:a"). _id is the position in the full recents list, so ids can skip after
     * filtering. suggest_intent_data is what handleIntent later receives as VIEW data.
     */
    public Cursor buildRecentsCursor(String queryFilter, int limit) {
        String[] columnNames = new String[]{"_id", "suggest_text_1", "suggest_text_2", "suggest_intent_data"};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        List<String> recentLocations = YoHost.getInstance().getModel().getLocationManager().getRecentLocations();
        int i = 0;

        for (int count = recentLocations.size(); i < count; i++) {
            String resultLocationId = recentLocations.get(i);
            LocationInfo info = LocationInfoCollection.geti().get(resultLocationId);
            boolean includeToMatrix = true;

            String name = info.getName();
            if (!queryFilter.isEmpty()) {
                includeToMatrix = name.toLowerCase().startsWith(queryFilter.toLowerCase());
            }
            if (includeToMatrix) {
                cursor.addRow(new Object[]{i, info.getName(), "", "recent:" + resultLocationId});
            }
        }

        return cursor;
    }

    protected void onNewIntent(Intent intent) {
        // setIntent comes first so getIntent, here and later, returns the new intent.
        this.setIntent(intent);
        this.handleIntent(this.getIntent());
    }

    /**
     * SEARCH intents start a search with the query extra. VIEW intents carry suggestion data:
     * "recent:" plus an id from buildRecentsCursor, "error", or a JSON object with geoname_id and
     * name.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        String locationId;
        String locationName;
        if ("android.intent.action.SEARCH".equals(action)) {
            String query = intent.getStringExtra("query");
            if (this.initialHomeSearch) {
                this.hintLabel.setVisibility(View.VISIBLE);
                this.hintLabel.setText(Strings.get("To get started, pick your home location"));
            }
            if (query != null && !"".equals(query)) {
                this.performSearch(query);
            }
        } else if ("android.intent.action.VIEW".equals(action)) {
            String data = intent.getDataString();
            Utils.assertNotNull(data, "search suggestion data null");
            // Besides the assertion, a null still returns early, so nothing is selected.
            if (data == null) {
                DebugLog.reportAssertNoDetail("search suggestion data null");
                return;
            }

            if (Utils.areEqual(data, "error")) {
                return;
            }

            if (data.startsWith("recent:")) {
                // A recent id is resolved through the info collection, which buildRecentsCursor
                // already read for the same id.
                locationId = data.replace("recent:", "");
                LocationInfo info = LocationInfoCollection.geti().get(locationId);
                locationName = info.getName();
            } else {
                JSONObject object = null;
                try {
                    object = new JSONObject(data);
                } catch (JSONException exception) {
                    String message = "data..." + "\n" + "\"" + data + "\"" + "\n" + "exception..." + "\n" + exception;
                    if (DebugFlags.enabled) {
                        throw new RuntimeException(message);
                    }
                    DebugLog.logSevere(message);
                }
                locationId = LocationUtil.normalizeId(JsonUtil.getString(object, "geoname_id"));
                locationName = JsonUtil.getString(object, "name");
            }

            this.selectLocation(locationId, locationName);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item behaves like back.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One list row. A locationId of "error" marks the placeholder row, jsonText is the element's
     * JSON read on click, and iconResId stays 0 unless the airport icon is set.
     */
    private static class SearchResult {
        public String title;
        public String locationId;
        public String jsonText;
        public int iconResId;

        public SearchResult(String title, String locationId, String jsonText) {
            this.title = title;
            this.locationId = locationId;
            this.jsonText = jsonText;
        }

        public String toString() {
            return this.title;
        }
    }

    private static class SearchResultAdapter extends ArrayAdapter<SearchResult> {
        public SearchResultAdapter(Context context, List<SearchResult> list) {
            super(context, R.layout.location_search_activity_list_item, list);
        }

        /**
         * Reuses convertView when one is given. Every row sets its icon, so a recycled row does
         * not keep an airport icon.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.location_search_activity_list_item, parent, false);
            }

            SearchResult result = (SearchResult) this.getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.location_search_list_item);
            title.setText(result.toString());
            ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);
            iconView.setImageResource(result.iconResId);
            return convertView;
        }
    }

    /**
     * Clears the old rows and cancels a previous download that is still running. It then hides the
     * content, shows progress and starts a JSON download whose finish goes to loadListener. A null
     * URL stops before any view change beyond clearing the rows.
     */
    private void performSearch(String query) {
        if (this.unexpectedState) {
            return;
        }

        this.query = query;
        this.adapter.clear();

        // cancel previous task
        if (this.loadTask != null) {
            // we still have a previous uncancelled task
            DebugLog.logSevere("myLoadTask is not null");
            // The finish listener normally sets loadTask to null, so a non-null value means the
            // previous download hasn't reported back; it is cancelled only if it is still running.
            if (this.loadTask.isRunning()) {
                this.loadTask.cancel();
            }
        }

        String url = this.buildSearchUrl(query);
        if (url == null) {
            return;
        }

        // start progress
        this.hideSearchContent();
        this.progressContainer.setVisibility(View.VISIBLE);
        this.loadTask = new JsonDownloadTask(url);
        this.loadTask.manual = true;
        this.loadTask.onFinishSignal.add(this.loadListener);
        this.loadTask.start();
    }

    private String buildSearchUrl(String query) {
        return LocationServer.geti().composeLocationSearchUrl(this.serverUrl, query, this.language, 100, "full_search");
    }

    /**
     * Cached LocationInfo finishes at once. Otherwise the info is downloaded, and infoListener
     * finishes later with the id and name stored here.
     */
    private void selectLocation(String locationId, String name) {
        this.selectedLocationId = locationId;
        this.selectedLocationName = name;
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        if (info != null) {
            this.finishWithLocation(locationId, info);
        } else {
            this.loadLocationInfo(locationId);
        }
    }

    private void loadLocationInfo(String locationId) {
        // The old task is detached and cancelled before a new one replaces it, so its listener
        // never sees the newer infoTask in the field.
        if (this.infoTask != null) {
            this.infoTask.onFinishSignal.remove(this.infoListener);
            this.infoTask.cancel();
            this.infoTask = null;
        }
        // A null id is caught after the old task is cleared, so no older download is left
        // attached.
        if (locationId == null) {
            if (DebugFlags.enabled) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            DebugLog.analyticsAssert2("LocationSearchActivity.loadInfo(), locationId=null", Utils.currentStackTrace());
            return;
        }
        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationSearchActivity";
        this.infoTask = new LocationInfoDownloadTask(request, manager);
        this.infoTask.onFinishSignal.add(this.infoListener);
        this.infoTask.start();
        this.hideSearchContent();
        this.progressContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Result extras are extraLocationId (normalized), extraName (selectedLocationName, null when
     * unset) and initialHomeSearch. A null info returns without setting a result or finishing.
     */
    private void finishWithLocation(String locationId, LocationInfo info) {
        if (info == null) {
            DebugLog.failWithMessage("info is null, skipped");
            return;
        }

        String normalizedId = LocationUtil.normalizeId(locationId);
        Intent intent = new Intent();
        intent.setClass(this, LocationSearchActivity.class);
        intent.putExtra("extraLocationId", normalizedId);
        intent.putExtra("extraName", this.selectedLocationName);
        intent.putExtra("initialHomeSearch", initialHomeSearch);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Hides the search content while a download runs. showSearchContent shows it again.
     */
    private void hideSearchContent() {
        this.searchContent.setVisibility(View.GONE);
    }

    private void showSearchContent() {
        this.searchContent.setVisibility(View.VISIBLE);
    }
}
