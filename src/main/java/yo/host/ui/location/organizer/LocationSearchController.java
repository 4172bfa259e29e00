/*
 * Runs a location search panel inside a fragment. It opens and closes a LocationSearchView with an
 * animation, lists the home row and recent locations, turns typed text into debounced server
 * searches, and reports the chosen location through closeResults and the BackStackController
 * callback. View events enter through the listeners wired in bindView. Downloads and geolocation
 * run as background tasks whose finish and error listeners feed results back into the list. A
 * permission flow driven by homeNeedsPermission changes how text, back and selection behave. The
 * values in pendingLocationId and pendingHome are what back, clear and outside touches commit.
 * open or openSearch must run before closeSearch, which throws if the view is gone or already
 * closed.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.DeviceConfig;
import rs.lib.LibException;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util2.CompatUtils;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.android.util.SpeechRecognitionUtils;
import rs.lib.calendar.Strings;
import rs.lib.collect.ListUtils;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.Task2;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import rs.lib.util.CharUtils;
import rs.lib.util.Utils;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import yo.app.ActivityResultController;
import yo.app.PermissionResultCallback;
import yo.app.R;
import yo.host.PermissionList;
import yo.host.YoHost;
import yo.host.location2.GeoLocationMonitor;
import yo.host.location2.GeoLocationRequestTask;
import yo.host.options.FeatureFlags;
import yo.host.ui.location.organizer.request.PermissionRequest;
import yo.host.ui.location.organizer.event.OpenActivityEvent;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.skyeraser.ui.fragment.HighlightTarget;

public class LocationSearchController {
    /**
     * Created without a Looper argument, so it posts to the thread that built the controller. It
     * carries the debounced SearchTask, the weather refresh callbacks and the reopen after
     * rotation.
     */
    private Handler handler = new Handler();

    /**
     * Dispatched from onShowAnimationFinished once the open animation ends.
     */
    public Signal onOpened = new Signal();
    /**
     * Dispatched from hideAndRemove after the view is hidden, just before the search view is
     * removed.
     */
    public Signal onClosed = new Signal();
    /**
     * Receives a LocationSelection on every call to selectLocationAndClose, including closes with
     * a null id.
     */
    public Signal closeResults = new Signal();
    public Signal onOrganizerFinish = new Signal();

    /**
     * Set by openSearch and reset to false by open. When true, the list holds only the IP-based
     * location, any selection with an id is reported as home, and permission results close the
     * panel.
     */
    private boolean fullscreen = false;

    private Activity getActivity () {
        return this.host.getActivity();
    }
    private View findViewById(int id) {
        return this.host.getActivity().findViewById(id);
    }

    /**
     * Supplies the activity, resources and context used throughout. It is nulled in onDestroy.
     */
    private Fragment host;

    /**
     * The trimmed query that a pending SearchTask reads when it runs. Each text change nulls it,
     * and it is set again only when the query qualifies for a server search. It also fills the
     * "nothing found" message.
     */
    private String searchText;
    /**
     * True only while setSearchText runs, so that the text change it causes is searched at once
     * instead of after searchDelayMs.
     */
    private boolean suppressTextChange;
    private View contentView;

    /**
     * Debounce delay for typed queries. Each change flags the previously posted SearchTask as
     * cancelled, so typing faster than 500 ms sends only the last query.
     */
    private long searchDelayMs = 500;

    private JsonDownloadTask suggestionsTask;
    private SearchTask searchTask;
    private GeoLocationRequestTask geoTask;
    private LocationInfoDownloadTask infoTask;
    /**
     * Last parsed server results. A non-empty value makes search skip the progress state, so the
     * old list stays up while newer results load.
     */
    private List<LocationItem> suggestions;
    private boolean isAnimating;
    private boolean shown;
    public Signal permissionRequests = new Signal();
    public Signal infoResults = new Signal();
    /**
     * Together with pendingLocationId, this is what back, clear and outside touches commit. It is
     * filled by the geolocation result, setHomeLocation, enableGeoLocation and property results,
     * and cleared in closeSearch.
     */
    private boolean pendingHome;
    private String pendingLocationId;
    private int orientation;
    private HighlightTarget contentAnimator;
    private Task2 pendingOperation;
    private ActivityResultController activityLauncher;
    /**
     * lastError and pendingResult are recorded by the error listeners. restoreSearchState uses
     * them to run the failed download again when retry is clicked.
     */
    private LibException lastError;
    private AsyncTask2 pendingResult;
    /**
     * Set by showPermissionNeeded. While true, every text change either searches or clears the
     * list, any picked location becomes the fixed home, and back leaves this state instead of
     * closing.
     */
    private boolean homeNeedsPermission;
    /**
     * Survives recreation through saveState and restoreState. When true, the next successful
     * search-activity result sets home and keeps the panel open.
     */
    private boolean homeSearchStarted;
    private BackStackController callback;
    private LocationItem pendingItem;
    /**
     * Recomputed by updateShowUseCurrent. buildHomeItem reads it to decide whether the home row
     * shows its "Use current location" action.
     */
    private boolean showUseCurrent;
    /**
     * Set by enableGeoLocation and cleared when a properties result finds geolocation disabled.
     * While set, buildHomeItem treats home as geolocated even without a permission or service
     * check.
     */
    private boolean geoDetected;

    private final LocationManager locationManager;

    private boolean showWeather = true;
    /**
     * Compact mode, set through setCompactMode. It turns weather off and strips icons, actions,
     * drag, info and clock time from the rows.
     */
    private boolean recentsOnly;

    /**
     * Keyboard visibility at the last close. It is saved to FeatureFlags in closeSearch and read
     * back when the panel opens.
     */
    private boolean searchKeyboardOpen = true;
    private LocationSearchView searchView;
    /**
     * Reused buffer that each touch fills with the search view's visible screen rectangle.
     */
    private Rect anchorRect = new Rect();
    /**
     * Reset on each open. Favorite toggles, recent removal and a granted permission in fullscreen
     * set it, and it travels as locationChanged in LocationSelection.
     */
    private boolean selectionChanged;

    /**
     * Takes the location manager from the host singleton. The weather cache and time ticker are
     * created once and live until onDestroy.
     */
    public LocationSearchController(Fragment hostFragment) {
        this.host = hostFragment;
        this.locationManager = YoHost.getInstance().getModel().getLocationManager();
        this.weatherCache = new WeatherLoadController();
        updateShowWeather();
        this.timeTicker = new TimeTicker();
    }

    /**
     * Cancels the info, geo and search work, clears the outgoing permission signal and weather
     * listeners, and stops the ticker. Listeners are detached only when shown, because
     * detachListeners uses contentView, which only bindView sets.
     */
    public void onDestroy() {
        Utils.processWorkerQueue();

        this.host = null;

        if (this.shown) {
            this.detachListeners();
        }
        this.cancelInfoLoad();
        this.cancelGeoRequest();
        this.cancelSearch();
        if (this.searchView != null) {
            this.searchView.resetStreams();
        }
        this.permissionRequests.clear();

        if (this.pendingOperation != null) {
            this.pendingOperation.dispose();
            this.pendingOperation = null;
        }

        this.callback = null;

        this.weatherCache.dispose();
        this.weatherCache.locationIdSignal.clear();

        if (this.timeTicker.isStarted()) this.timeTicker.stop();
    }

    /**
     * Called on each open with the container that receives outside touches. It subscribes the
     * controller's listeners to the search view's event streams. The recent-move subscription on
     * the location manager is undone in detachListeners.
     */
    private void bindView(View view) {
        this.contentView = view;
        this.contentView.setOnTouchListener(this.outsideTouchListener);

        // A view reused through open may already be initialised. A view freshly inflated by
        // openSearch is not.
        if (!this.searchView.isInitialized()) this.searchView.init();

        this.searchView.useCurrentClicked.add(o -> refreshHomeIfNeeded(o));
        this.searchView.clearedEvents.add(this.backClickListener);

        this.searchView.textChanged.add(searchTextListener);
        this.searchView.clearClicked.add(clearListener);
        this.searchView.queryEntered.add(submitListener);
        this.searchView.voiceClicked.add(voiceListener);

        // The voice button is enabled only when speech recognition is available on the device.
        boolean voiceEnabled = SpeechRecognitionUtils.isAvailable(this.host.getContext());
        this.searchView.itemClicked.add(itemSelectedListener);
        this.searchView.infoClicked.add(infoRequestListener);
        this.searchView.retryClicked.add(retryListener);

        this.searchView.iconClicked.add(this.favoriteListener);

        this.searchView.setVoiceEnabled(voiceEnabled);
        this.searchView.itemRemoved.add(removeRecentListener);
        this.locationManager.onRecentMoved.add(recentMovedListener);
        this.searchView.actionClicked.add(recentItemListener);
    }

    /**
     * The "Use current location" click re-runs trackHome only in permission state or fullscreen.
     * In the normal list, the home action goes through recentItemListener.
     */
    private void refreshHomeIfNeeded(Object o) {
        if (this.homeNeedsPermission || this.fullscreen) {
            this.trackHome();
        }
    }

    /**
     * Only homeSearchStarted is persisted. Everything else is rebuilt on the next open.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", this.homeSearchStarted);
    }

    public void restoreState(Bundle bundle) {
        this.homeSearchStarted = bundle.getBoolean("KEY_HOME_SEARCH_STARTED");
        logMessage("onRestoreInstanceState: myIsHomeSearchStarted=%b", this.homeSearchStarted);
    }

    /**
     * When geolocation is enabled, the view is in state 0 and its first row is home, this rebuilds
     * that row. buildHomeItem checks permission and the location service again, so changes made in
     * system settings appear on return.
     */
    public void onActivityResume() {
        logMessage("onActivityResume");
        if (this.locationManager.isGeoLocationEnabled()) {
            if (searchView.getState() == 0) {
                if (searchView.hasHomeItem()) {
                    updateHomeItem();
                }
            }
        }
    }

    /**
     * Replaces row 0, relying on the home item always being first in the list.
     */
    private void updateHomeItem() {
        LocationItem item = buildHomeItem();
        searchView.replaceItem(0, item);
    }


    public void setCallback(BackStackController callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when the mode is unchanged. Otherwise it recomputes showWeather, since compact
     * mode disables weather.
     */
    public void setCompactMode(boolean compactMode) {
        if (this.recentsOnly == compactMode) return;

        this.recentsOnly = compactMode;
        this.updateShowWeather();
    }

    /**
     * Puts the view back into state 0 and re-runs the download that failed, if one was recorded.
     */
    private void onRetryClicked(Event e) {
        restoreSearchState();
    }

    private void onInfoRequested(LocationItem item) {
        this.onInfoPressed(item);
    }

    private void onRecentMoved(LocationManager.RecentMoved e) {
        handleRecentMoved(e.from, e.to);
    }

    private EventListener<Event> retryListener = e -> onRetryClicked(e);
    private EventListener<LocationItem> itemSelectedListener = item -> itemSelected(item);
    private EventListener<LocationItem> infoRequestListener = item -> this.onInfoRequested(item);

    /**
     * A click on the home row's icon starts one-off geolocation of home instead of toggling a
     * favorite. On other rows it flips the favorite flag, swaps the heart icon on the item, stores
     * the flag, and drops cached weather when the location is unfavorited.
     */
    private EventListener<LocationItem> favoriteListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem item) {
            if (item.home) {
                onDetectHomeRequested();
                return;
            }
            selectionChanged = true;
            boolean favorite = !item.favorite;
            item.favorite = favorite;
            item.iconId = favoriteIcon(favorite);
            locationManager.setFavoriteLocation(item.locationId, favorite);
            if (!favorite) {
                weatherCache.removeWeather(item.locationId);
            }
        }
    };

    /**
     * The geolocation request is cancelled first so its finish handler cannot rewrite the home row
     * after the user has picked a location.
     */
    private void itemSelected(LocationItem item) {
        this.cancelGeoRequest();
        this.onSuggestionSelected(item);
    }


    private EventListener<Object> clearListener = o -> onClearClicked(o);

    /**
     * Stops any running download and pending delayed search. Rebuilding the list is left to the
     * text-change listener.
     */
    private void onClearClicked(Object o) {
        this.cancelSearch();
    }

    /**
     * Subscribed to the view's cleared events. In permission state it only leaves that state.
     * Otherwise it commits the pending location, and a null id closes the panel without an
     * animation.
     */
    private EventListener<Object> backClickListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            if (homeNeedsPermission) {
                exitPermissionState();
                return;
            }
            selectLocationAndClose(pendingLocationId, pendingHome);
        }
    };

    private EventListener<String> searchTextListener = new EventListener<String>() {
        @Override
        public void onEvent(String searchText) {
            onTextChanged(searchText);
        }

        // Chooses among four outcomes. Empty text outside permission state shows the recents. Text
        // at or above the minimum length posts a SearchTask. Short text in permission state clears
        // the list. Other short text filters the recents locally. For example, "Lo" (minimum 3)
        // filters the recents, while "Lon" is searched 500 ms later unless another change arrives
        // first.
        public void onTextChanged(String searchText) {
            if (!TextUtils.isEmpty(searchText)) searchText = searchText.trim();
            logMessage("onSearchTextChanged: %s", searchText);
            // Nulled so that a SearchTask that slips through runs search with null, which returns
            // at once.
            LocationSearchController.this.searchText = null;
            if (LocationSearchController.this.searchTask != null) {
                LocationSearchController.this.searchTask.cancelled = true;
            }

            int minLength = getMinQueryLength(searchText);
            // Empty text in permission state skips this branch and falls through to
            // clearSuggestions below, keeping state 4.
            if (searchText.length() == 0 && !homeNeedsPermission) {
                showRecentLocations();
                return;
            } else {
                if ((searchText.length() >= minLength) || homeNeedsPermission) {
                    if ((searchText.length() < minLength) && (homeNeedsPermission)) {
                        clearSuggestions();
                        return;
                    }
                    // Old rows are removed before the search starts, so stale matches are not
                    // shown next to the coming results.
                    clearSuggestionsView();
                    LocationSearchController.this.searchText = searchText;
                    LocationSearchController.this.searchTask = new SearchTask();
                    // Programmatic text such as a voice result is searched immediately, without
                    // the typing debounce.
                    if (suppressTextChange) {
                        handler.post(LocationSearchController.this.searchTask);
                    } else {
                        handler.postDelayed(LocationSearchController.this.searchTask, searchDelayMs);
                    }
                } else {
                    // Short query: filter the recent locations locally
                    clearSuggestions();
                    filterSuggestions(searchText);
                }
            }
        }
    };

    private EventListener<ActivityResultController.ActivityResultEvent> homeResultListener = homeResult -> onHomeResult(homeResult);

    private EventListener<String> submitListener = text -> onSearchSubmitted(text);

    private void onSearchSubmitted(String text) {
        this.onFullSearch(text);
    }

    /**
     * Handles the home row's action button. It stops any geolocation request and clears a spinner
     * on row 0. Without permission or an enabled location service it enters permission state;
     * otherwise it starts home tracking through trackHome.
     */
    private EventListener<LocationItem> recentItemListener = new EventListener<LocationItem>() {
        @Override
        public void onEvent(LocationItem item) {
            onActionClicked(item);
        }
        public void onActionClicked(LocationItem item) {
            cancelGeoRequest();
            if (item.inProgress) {
                item.inProgress = false;
                searchView.refreshItem(0);
            }
            if (!hasLocationPermission()) {
                showPermissionNeeded();
                return;
            }
            trackHome();
        }
    };

    /**
     * Voice input is ignored while the panel animates. The result listener is added with addOnce,
     * so it handles only the result of this launch, and the first recognition hypothesis becomes
     * the search text.
     */
    private EventListener<Object> voiceListener = new EventListener<Object>() {
        @Override
        public void onEvent(Object e) {
            onSearchRequested((Event)e);
        }
        public void onSearchRequested(Event event) {
            if (isAnimating) return;
            Intent intent = SpeechRecognitionUtils.createRecognizerIntent();
            LocationSearchController.this.activityLauncher.onResult.addOnce(result -> onVoiceResult(result));
            LocationSearchController.this.activityLauncher.startActivityWithCallback(LocationSearchController.this.host, intent);
        }

        private void onVoiceResult(ActivityResultController.ActivityResultEvent result) {
            if (!result.success) return;
            ArrayList<String> results = result.data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results == null || results.isEmpty()) return;
            String s = results.get(0);
            setSearchText(s);
        }
    };

    /**
     * The position counts the home row at 0, so the item is looked up in the view and the recent
     * is removed by its id rather than by its index.
     */
    private EventListener<Integer> removeRecentListener = new EventListener<Integer>() {
        @Override
        public void onEvent(Integer positionInViewItems) {
            onRecentRemoved(positionInViewItems);
        }
        public void onRecentRemoved(Integer positionInViewItems) {
            LocationItem item = searchView.getItems().get(positionInViewItems);
            LocationSearchController.this.locationManager.removeRecent(item.locationId);
            LocationSearchController.this.selectionChanged = true;
        }
    };

    private EventListener<LocationManager.RecentMoved> recentMovedListener = moved -> onRecentMoved(moved);

    /**
     * Runs when the one-off geolocation request ends. A found location becomes the manager's home.
     * If row 0 is no longer the home row because the list was replaced, the task is simply
     * dropped. Otherwise the row gets the new title and id, or a toast on a network error, and its
     * spinner is cleared.
     */
    private EventListener geoFinishListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onGeoLocationRequestFinished((AsyncTask2)e);
        }
        public void onGeoLocationRequestFinished(AsyncTask2 event) {
            GeoLocationRequestTask geoTask = (GeoLocationRequestTask)event.getTargetTask();
            LocationInfo locationInfo = geoTask.locationInfo;
            String locationId = locationInfo == null ? null : locationInfo.getId();
            logMessage("onGeoLocationRequestFinished: location=%s", locationId);

            if (locationInfo != null) {
                locationManager.selectHomeLocation(locationInfo);
            }

            List<LocationItem> items = searchView.getItems();
            LocationItem homeItem = items.isEmpty() || !items.get(0).home ? null : items.get(0);
            if (homeItem == null) {
                cancelGeoRequest();
                return;
            }

            if (locationInfo != null) {
                homeItem.title = homePrefix() + locationInfo.formatTitle();
                homeItem.locationId = locationInfo.getId();
                // The new home is staged for commit only while home is the selected location, so
                // back or an outside touch then reports it.
                if ("#home".equals(locationManager.getSelectedId())) {
                    pendingLocationId = homeItem.locationId;
                    pendingHome = true;
                }
            } else if (geoTask.getError() != null) {
                Toast.makeText(host.getActivity(), Strings.get("Network error, location information is not accessible. Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }
            cancelGeoRequest();

            homeItem.inProgress = false;
            searchView.refreshItem(0);
        }
    };

    /**
     * Leaves the progress state as is and shows the error in the view. It records the task and
     * error so that restoreSearchState can run the task again on retry, after raising the task's
     * pending count.
     */
    private EventListener infoErrorListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onInfoLoadError((AsyncTask2)e);
        }
        public void onInfoLoadError(AsyncTask2 event) {
            AsyncTask2 task = event;
            LibException error = infoTask.getError();
            task.setPendingCount(task.getPendingCount() + 1);
            showError(error);
            pendingResult = task;
            lastError = error;
        }
    };

    /**
     * Added with addOnce, so it runs once per download. It also removes the error listener. A
     * cancelled task is dropped quietly. Otherwise the stored pendingItem gets a normalised id and
     * is either fixed as home (permission state) or selected and closed.
     */
    private EventListener infoFinishListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onInfoLoadFinished((AsyncTask2) e);
        }
        public void onInfoLoadFinished(AsyncTask2 event) {
            logMessage("onInfoLoadFinish");
            boolean verbose = DebugFlags.verbose;

            infoTask.onErrorSignal.remove(infoErrorListener);
            if (infoTask.isCancelled()) {
                infoTask = null;
                return;
            }
            hideProgress();
            infoTask = null;
            pendingItem.locationId = LocationUtil.normalizeId(pendingItem.locationId);
            if (homeNeedsPermission) {
                setHomeLocation(pendingItem.locationId);
                selectLocationAndClose(pendingItem.locationId, true);
                return;
            }
            selectItem(pendingItem);
        }
    };

    /**
     * Weather events are re-posted to the handler, so the list is updated on the handler's thread
     * whatever thread the cache signals from.
     */
    private EventListener<String> weatherUpdateListener = id -> {
        postWeatherUpdate(id);
    };

    private void postWeatherUpdate(String id) {
        this.handler.post(() -> onWeatherLoadingFinished(id));
    }

    private EventListener<Object> timeTickListener = e -> onTimeTick(e);

    private EventListener closeAnimationListener = event -> onCloseAnimationFinished((Event) event);

    /**
     * Hides progress and shows the error message. It keeps suggestionsTask non-null and records
     * the task and error, which restoreSearchState checks before retrying.
     */
    private EventListener suggestionsErrorListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onSuggestionsLoadError((AsyncTask2)e);
        }
        public void onSuggestionsLoadError(AsyncTask2 event) {
            AsyncTask2 task = event;
            JsonDownloadTask download = suggestionsTask;
            hideProgress();
            LibException error = download.getError();
            task.setPendingCount(task.getPendingCount() + 1);
            showError(error);
            lastError = error;
            pendingResult = task;
        }
    };

    /**
     * On a download error it returns without clearing suggestionsTask, so the retry path can still
     * find it. An empty array shows a "nothing found" message for the current query. Each entry
     * becomes a row from geoname_id, value and feature_code, and entries with the code "AIRP" get
     * the airport icon.
     */
    private EventListener suggestionsFinishListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            onSuggestionsLoadFinished((AsyncTask2)e);
        }
        public void onSuggestionsLoadFinished(AsyncTask2 event) {
            JsonDownloadTask reader = suggestionsTask;
            hideProgress();
            suggestionsTask.onErrorSignal.remove(suggestionsErrorListener);
            boolean success = reader.getError() == null;
            logMessage("onSuggestionsLoadFinish: success=%b", success);
            if (!success) return;
            suggestionsTask = null;
            if (reader.isCancelled()) return;
            JSONArray array = reader.getJsonArray();
            logMessage("onSuggestionsLoadFinish: size=%d", array.length());
            if (array.length() == 0) {
                if (searchText != null) {
                    String message = Strings.format("Nothing was found for \"{0}\"", searchText);
                    searchView.showNoResults(message);
                }
                return;
            }
            List<LocationItem> suggestions = new ArrayList<>(array.length());
            for (int i = 0, n = array.length(); i < n; i++) {
                // A broken entry stops parsing; the entries read so far are still shown
                try {
                    JSONObject jsonObject = (JSONObject)array.get(i);
                    String locationId = jsonObject.getString("geoname_id");
                    String displayName = jsonObject.getString("value");
                    JsonUtil.normalize(jsonObject);
                    String containerTitle = jsonObject.getString("name");
                    String featureCode = jsonObject.getString("feature_code");
                    LocationItem item = new LocationItem();
                    item.index = i;
                    item.title = displayName;
                    item.locationId = locationId;
                    item.hasInfo = false;
                    item.iconClickable = false;
                    if ("AIRP".equals(featureCode)) {
                        item.iconId = R.drawable.ic_airport_24px;
                    }
                    suggestions.add(item);
                } catch (JSONException e) {
                    DebugLog.logException(e);
                    break;
                } catch (Exception e) {
                    // In debug builds a non-JSON failure is rethrown with the request URL
                    // attached. In other builds parsing stops, as for JSON errors.
                    if (DebugFlags.debug) {
                        RuntimeException runtimeException = new RuntimeException("searchUrl="+reader.getUrl());
                        runtimeException.initCause(e);
                        throw runtimeException;                }
                    break;
                }
            }
            // Kept so that the next search call can tell results are already on screen and skip
            // the progress state.
            LocationSearchController.this.suggestions = suggestions;
            showSuggestions(suggestions);
        }
    };

    /**
     * Ignores touches during animation, while hidden, when the search view has no visible area,
     * and any action other than ACTION_DOWN. A press below the view closes the panel. In phone
     * landscape or tablet layout, any press reaching this listener closes it. The close commits
     * the pending location, and true consumes the event.
     */
    private View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if (isAnimating) return false;
            if (!isShown()) return false;
            if (!searchView.getGlobalVisibleRect(anchorRect)) return false;
            if (e.getAction() != MotionEvent.ACTION_DOWN) return false;

            orientation = host.getResources().getConfiguration().orientation;
            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

            boolean outsideTouch = isOutsideTouch(e);
            boolean closeSearch = outsideTouch || (DeviceConfig.phoneLayout && isLandscape) || DeviceConfig.tabletLayout;
            if (!closeSearch) return false;

            selectLocationAndClose(pendingLocationId, pendingHome);
            return true;
        }

        // Before Android Q, any press below the view's bottom counts as outside. From Q on, the
        // press must also be at least 48 dp from both screen edges. For example, if dp48 is 144 px
        // on a 1080 px wide screen, a press below the view at x = 100 is not counted.
        private boolean isOutsideTouch(MotionEvent e) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && (e.getRawY() > anchorRect.bottom)) return true;

            int dp48 = LayoutDirectionUtils.dpToPx(host.getContext(), 48);
            Point screenSize = ActivityLauncher.getScreenSize(host.getContext());
            boolean touchInTheMiddleOfTheScreen = e.getRawX() >= dp48 && e.getRawX() <= (screenSize.x - dp48);

            if ((e.getRawY() > anchorRect.bottom) && touchInTheMiddleOfTheScreen)
                return true;

            return false;
        }
    };


    /**
     * Posted runnables are never removed from the handler, so the cancelled flag is what stops
     * superseded searches. It reads the controller's searchText when it runs, not when it was
     * created.
     */
    private class SearchTask implements Runnable{
        public boolean cancelled;

        @Override
        public void run() {
            if (this.cancelled) return;
            LocationSearchController.this.search(searchText);
        }
    }

    /**
     * Filled heart for favorites, outlined heart otherwise.
     */
    private int favoriteIcon(boolean value) {
        return value ?
                R.drawable.ic_favorite_grey_24dp :
                R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * Registered for request code 20, which openLocationSettings uses. Returning from app settings
     * while the panel is open rebuilds the list, so permission changes show.
     */
    private void onHomeResult(ActivityResultController.ActivityResultEvent event) {
        if (isShown()) {
            refreshLocations();
        }
    }

    /**
     * Enters the state where the user types a home location by hand. It clears the text, sets view
     * state 4 and raises the keyboard.
     */
    private void showPermissionNeeded() {
        this.homeNeedsPermission = true;
        this.searchView.clearText();
        this.searchView.setState(4);
        this.searchView.showKeyboard();
    }

    /**
     * Returns to state 0 with the recents list, cancels any search, and shows or hides the
     * keyboard according to the remembered preference.
     */
    private void exitPermissionState() {
        this.homeNeedsPermission = false;
        this.searchView.clearText();
        this.searchView.setState(0);
        this.searchView.reset();
        this.showRecentLocations();
        this.cancelSearch();
        if (this.searchKeyboardOpen) {
            this.searchView.showKeyboard();
        } else {
            this.searchView.hideKeyboard(true);
        }
    }

    /**
     * Positions from the location manager count recents only, so each is shifted by one for the
     * home row at view index 0. For example, a move from 2 to 0 refreshes view row 3, then moves
     * row 3 to row 1.
     */
    private void handleRecentMoved(int from, int to) {
        logMessage("handleRecentMoved: %d -> %d", from, to);

        List<LocationItem> items = collectRecents();
        this.searchView.setItems(items);
        this.searchView.refreshItem(from + 1);
        if (from != to) {
            this.searchView.moveItem(from + 1, to  + 1);
        }
    }

    private WeatherLoadController weatherCache;

    /**
     * Clicking retry first puts the view back into state 0. It then re-runs the failed suggestions
     * download, or else the failed info download, through the recorded task's callback, but only
     * when an error was recorded for it.
     */
    private void restoreSearchState() {
        this.searchView.setState(0);
        if ((suggestionsTask != null) && (pendingResult != null) && (lastError != null)) {
            showProgress();
            pendingResult.getCallback().onCompleted(true, true);
        } else if ((infoTask != null) && (pendingResult != null) && (lastError != null)) {
            showProgress();
            pendingResult.getCallback().onCompleted(true, true);
        }
    }

    /**
     * The home row is passed as "#home" rather than its resolved id. A row without an id throws.
     * The request leaves through infoResults as an OpenActivityEvent carrying the id and home
     * flag.
     */
    private void onInfoPressed(LocationItem item) {
        logMessage("onInfoPressed: %s", item);
        resetHomeProgress();
        cancelGeoRequest();
        String locationId = item.home ? "#home" : item.locationId;
        if (TextUtils.isEmpty(locationId)) throw new RuntimeException("locationId can't be null");
        Bundle b = new Bundle();
        b.putString("extra_location_id", locationId);
        b.putBoolean("extra_is_home", item.home);

        OpenActivityEvent event = new OpenActivityEvent(9, b);
        this.infoResults.dispatch(event);
    }

    /**
     * A location whose info is not yet cached, and that is not home, is downloaded first.
     * infoFinishListener then resumes with pendingItem. Cached or home rows are normalised and, in
     * permission state, fixed as home before closing.
     */
    private void onSuggestionSelected(LocationItem item) {
        logMessage("onSuggestionSelected: %s", item);
        String id = item.locationId;
        LocationInfo info = LocationInfoCollection.geti().get(id);
        if ((info == null) && !item.home) {
            this.pendingItem = item;
            this.loadInfo(id);
            return;
        }
        item.locationId = LocationUtil.normalizeId(id);
        if (this.homeNeedsPermission) {
            this.setHomeLocation(item.locationId);
            this.selectLocationAndClose(item.locationId, true);
            return;
        }
        this.selectItem(item);
    }

    private void selectItem(LocationItem item) {
        if (item == null) {
            this.selectLocationAndClose(null, false);
        } else {
            this.selectLocationAndClose(item.locationId, item.home);
        }
    }

    /**
     * A null id closes the panel at once without notifying the callback. Any other id closes it
     * with the animation, is forced to home in fullscreen mode, and goes to the callback. Either
     * way closeResults receives the selection together with selectionChanged.
     */
    private void selectLocationAndClose(String locationId, boolean home) {
        logMessage("selectLocationAndClose: id=%s, home=%b", locationId, home);
        this.cancelInfoLoad();
        if (locationId == null) this.closeSearch(true);
        else {
            if (this.fullscreen) home = true;
            this.closeSearch(false);
            BackStackController c = this.callback;
            if (c != null) c.onLocationSelect(locationId, home);
        }
        this.closeResults.dispatch(new LocationSelection(locationId, home, selectionChanged));
    }

    /**
     * Payload of closeResults: the chosen id (possibly null), whether it is home, and whether
     * favorites, recents or home changed while the panel was open.
     */
    public static class LocationSelection extends Event {
        public final boolean isHome;
        public final String locationId;
        public final boolean locationChanged;
        public LocationSelection(String locationId, boolean isHome, boolean locationChanged) {
            super(Companion.getChange());
            this.isHome = isHome;
            this.locationId = locationId;
            this.locationChanged = locationChanged;
        }
    }

    /**
     * A null id throws in debug builds and is otherwise reported and ignored. A running info
     * download is cancelled first, and the list is cleared behind a progress state. Retry after an
     * error is enabled. The error listener stays until the finish handler removes it, while the
     * finish handler fires once.
     */
    private void loadInfo(String locationId) {
        logMessage("loadInfo: %s", locationId);
        if (locationId == null) {
            if (DebugFlags.debug) throw new RuntimeException("locationId is null, unexpected");
            DebugLog.reportAssert("LocationSearchController.loadInfo(), locationId=null", Utils.currentStackTrace());
            return;
        }
        this.cancelInfoLoad();
        this.clearSuggestions();
        this.showProgress();
        boolean verbose = DebugFlags.verbose;
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.clientItem = "LocationSearchController";
        this.infoTask = new LocationInfoDownloadTask(request, this.locationManager);
        this.infoTask.setUserCanRetryAfterError(true);
        this.infoTask.onErrorSignal.add(this.infoErrorListener);
        this.infoTask.onFinishSignal.addOnce(this.infoFinishListener);
        this.infoTask.manual = true;
        this.infoTask.start();
    }

    /**
     * Listeners are removed before cancel, so cancellation cannot reach the finish or error
     * handlers.
     */
    private void cancelInfoLoad() {
        if (this.infoTask == null) return;
        logMessage("cancelInfoLoadTask: task cancelled");
        this.infoTask.onErrorSignal.remove(this.infoErrorListener);
        this.infoTask.onFinishSignal.remove(this.infoFinishListener);
        this.infoTask.cancel();
        this.infoTask = null;
    }

    public boolean isShown() {
        return this.shown;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Recomputes the home action and rebuilds the list from the location manager.
     */
    public void refreshLocations() {
        Utils.processWorkerQueue();
        this.updateShowUseCurrent();
        this.showRecentLocations();
    }

    /**
     * Handles the result of the location properties screen. A home change (extra key
     * "exta_location_changed") stages home, recomputes the home action and rebuilds the list. A
     * rename rebuilds the rows and refreshes the renamed one. If geolocation was turned off there,
     * geoDetected is cleared so the home row stops showing a detected location.
     */
    public void onLocationPropertiesResult(final Intent intent) {
        Utils.processWorkerQueue();
        final String locationId = intent.getStringExtra("extra_location_id");
        boolean isHome = intent.getBooleanExtra("exta_location_changed", false);
        boolean renamed = intent.getBooleanExtra("extra_location_renamed", false);
        logMessage("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, isHome, renamed);
        if (isHome) pendingHome = true;
        if (isHome) {
            this.updateShowUseCurrent();
        }
        if (!this.locationManager.isGeoLocationEnabled()) {
            this.geoDetected = false;
        }
        if (isHome) {
            this.showRecentLocations();
            return;
        }
        if (renamed) {
            List<LocationItem> items = this.collectRecents();
            // index is -1 if the renamed id is no longer among the recents, and that value is passed
            // to refreshItem unchanged.
            int index = ListUtils.indexOf(items, new ListUtils.Filter<LocationItem>() {
                @Override
                protected boolean condition() {
                    return locationId.equals(item.locationId);
                }
            });
            this.searchView.setItems(items);
            this.searchView.refreshItem(index);
        }
    }

    /**
     * On failure the list is rebuilt only for a home search. On success an empty id is ignored. In
     * permission state the id becomes the fixed home and the panel closes. After a started home
     * search, home is set and the panel stays open. Otherwise the id is selected as a normal
     * location.
     */
    public void onLocationSearchResult(boolean success, boolean isHome, final Intent intent) {
        logMessage("onLocationSearchResult");
        Utils.processWorkerQueue();
        if (!success) {
            if (isHome) this.showRecentLocations();
            return;
        }
        String locationId = intent.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(locationId)) {

            return;
        }
        logMessage("onLocationSearchResult: %s", locationId);
        if (this.homeNeedsPermission) {
            this.setHomeLocation(locationId);
            this.selectLocationAndClose(locationId, true);
            return;
        }
        if (this.homeSearchStarted) {
            this.homeSearchStarted = false;
            this.setHomeLocation(locationId);
            this.showRecentLocations();
            return;
        }
        this.selectLocationAndClose(locationId, false);
    }

    /**
     * Fixes home to the given id and turns geolocation off. Home is staged, so closing through
     * back or an outside touch reports it.
     */
    private void setHomeLocation(String locationId) {
        this.pendingHome = true;
        this.pendingLocationId = locationId;
        this.locationManager.setFixedHomeId(locationId);
        this.locationManager.setGeoLocationEnabled(false);
    }

    /**
     * Submitting opens a separate search activity instead of showing inline results. Queries under
     * the minimum length show a hint; for example "ab" is refused, while a single CJK character
     * passes. When the host is a MainFragment, pushOpenPending is called before the launch, and
     * onSearchActivityResult may call popOpenPending after it.
     */
    private void onFullSearch(String query) {
        this.cancelGeoRequest();
        this.resetHomeProgress();
        if (!TextUtils.isEmpty(query)) query = query.trim();
        logMessage("onFullSearch: %s", query);
        if (this.searchTask != null) {
            this.searchTask.cancelled = true;
        }
        int requiredLength = getMinQueryLength(query);
        int length = query.length();
        if (length == 0) return;

        boolean hasCjkChars = CharUtils.INSTANCE.containsCjk(query);
        // The hasCjkChars test repeats the getMinQueryLength rule, so this warning appears only
        // for 1 or 2 characters that CharUtils does not allow short.
        if ((length < requiredLength) && !hasCjkChars) {
            String message = Strings.get("Enter at least 3 characters");
            this.searchView.showHint(message);
            return;
        }

        Intent intent = MainFragment.buildLocationSearchIntent(this.host.getActivity(), query, false);
        if (intent == null) return;
        final Fragment host = this.host;
        if (host instanceof MainFragment) {
            ((MainFragment)host).pushOpenPending();
        }
        this.activityLauncher.onResult.addOnce(result -> onSearchActivityResult(result));
        this.activityLauncher.startActivityWithCallback(this.host, intent);
    }

    /**
     * A result that arrives after the panel closed is ignored.
     */
    private void onSearchActivityResult(ActivityResultController.ActivityResultEvent event) {
        if (!isShown()) return;
        this.onLocationSearchResult(event.success, false, event.data);
        final Fragment host = this.host;
        if (host instanceof MainFragment) {
            // args[0] is expected to be a Boolean; a missing or non-Boolean value throws here.
            if ((boolean)event.args[0]) {
                ((MainFragment)host).popOpenPending();
            }
        }
    }

    /**
     * The flag is reset right after setText, so only text-change events delivered during setText
     * itself are searched at once.
     */
    public void setSearchText(String s) {
        Utils.assertNotNull(this.searchView, "Search view NULL");
        if (this.searchView == null) {
            DebugLog.logSevere("Search view NULL");
            return;
        }
        this.suppressTextChange = true;
        this.searchView.setText(s);
        this.suppressTextChange = false;
    }

    /**
     * Also cancels downloads and the pending search. In permission state the view is returned to
     * state 4 so that screen stays up, and to state 0 otherwise.
     */
    private void clearSuggestions() {
        this.suggestions = null;
        this.cancelSearch();
        this.searchView.hideSuggestions();
        if (homeNeedsPermission) {
            this.searchView.setState(4);
        } else {
            this.searchView.setState(0);
        }
    }

    /**
     * Cancels earlier work, then builds the search URL from the server address, the query and the
     * current language. A null query or URL stops here.
     */
    private void search(String query) {
        logMessage("search: %s", query);
        this.cancelSearch();
        if (query == null) return;
        YoServer server = YoServer.geti();
        LocationServer locationServer = LocationServer.geti();
        String url = server.locationServerUrl;
        String locale = Strings.getLanguage(Strings.getLocale());
        String searchUrl = locationServer.composeLocationSearchUrl(url, query, locale, 30, "search");
        Utils.assertNotNull(searchUrl, "searchUrl null");
        if (searchUrl == null) return;

        // When earlier results are on screen the progress state is skipped, so the old list stays
        // visible until the new one arrives.
        boolean isReloading = query.length() >= getMinQueryLength(query) && suggestions != null && !suggestions.isEmpty();

        if (!isReloading) {
            this.showProgress();
        }
        JsonDownloadTask request = new JsonDownloadTask(searchUrl);
        request.setUserCanRetryAfterError(true);
        request.onErrorSignal.add(this.suggestionsErrorListener);
        request.onFinishSignal.addOnce(this.suggestionsFinishListener);
        this.suggestionsTask = request;
        request.start();
    }

    /**
     * One character suffices when the query contains any CJK character; otherwise three are
     * needed. For example, "Par" gives 3 and "東京" gives 1.
     */
    public static int getMinQueryLength(String query) {
        boolean isCjk = CharUtils.INSTANCE.containsCjk(query);
        if (isCjk) {
            return 1;
        }
        return 3;
    }

    private void showProgress() {
        logMessage("showProgress");
        this.searchView.setState(1);
    }

    private TimeTicker timeTicker;

    private void logMessage(String message, Object... args) {
        DebugLog.logDebugFormatted("LocationSearchController", message, args);
    }

    /**
     * Finds the row whose id matches. It returns when that row is gone because the list changed.
     * loadWeatherFor then reads the newly cached weather into the item before the row is redrawn.
     */
    private void onWeatherLoadingFinished(final String locationId) {
        DebugLog.logDebugFormatted("LocationSearchController", "onWeatherLoadingFinished: %s",locationId);
        if (this.searchView == null) return;

        List items = this.searchView.getItems();
        int index = ListUtils.indexOf(items, new ListUtils.Filter<LocationItem>() {
            @Override
            protected boolean condition() {
                return locationId.equals(item.locationId);
            }
        });
        if (index == -1) return;
        LocationItem item = (LocationItem)items.get(index);
        this.loadWeatherFor(item);
        this.searchView.refreshItem(index);
    }

    /**
     * Starts the clock ticker on the first display unless in compact mode. It keeps running until
     * hideAndRemove or onDestroy stops it.
     */
    private void showRecentLocations() {
        List<LocationItem> items = this.collectRecents();
        this.searchView.showSuggestions(items, true);
        if ((!this.recentsOnly) && !this.timeTicker.isStarted()) {
            this.timeTicker.tickSignal.add(this.timeTickListener);
            this.timeTicker.start();
        }
    }

    /**
     * Only rows that carry a clock time, that is favorites in another time zone, are recomputed
     * and redrawn.
     */
    private void onTimeTick(Object e) {
        List items = this.searchView.getItems();
        for (int i = 0; i < items.size(); i++) {
            LocationItem item = (LocationItem)items.get(i);
            if (item.time == null) continue;
            DebugLog.logDebugFormatted("LocationSearchController", "onTimeTick: updating time for %s", item.locationId);
            this.updateTime(item);
            this.searchView.refreshItem(i);
        }
    }

    /**
     * Case-insensitive prefix match on the title. The home row is matched without its "Home: "
     * prefix, so "lo" finds "Home: London". Icons and action buttons are cleared on every row
     * before filtering.
     */
    private void filterSuggestions(String query) {
        List<LocationItem> items = this.collectRecents();
        List<LocationItem> filtered = new ArrayList<LocationItem>();
        query = query.toLowerCase();
        int n = items.size();
        for (int i = 0; i < n; i++) {
            LocationItem item = items.get(i);
            String title = item.title;
            if (item.home) {
                String home = this.homePrefix();
                title = title.replace(home, "");
            }
            item.iconId = 0;
            item.actionVisible = false;
            if (title.toLowerCase().startsWith(query)) {
                filtered.add(item);
            }
        }
        this.searchView.showSuggestions(filtered, true);
    }

    private void clearSuggestionsView() {
        this.searchView.showSuggestions(Collections.<LocationItem>emptyList(), true);
    }

    /**
     * Returns false while hidden, so the host handles back. Otherwise it either leaves permission
     * state or commits the pending location and closes.
     */
    public boolean handleBackPressed() {
        if (!this.shown) return false;
        if (this.homeNeedsPermission) {
            this.exitPermissionState();
            return true;
        }
        this.selectLocationAndClose(this.pendingLocationId, this.pendingHome);
        return true;
    }

    /**
     * Opens with a view and container supplied by the caller, in non-fullscreen mode. The view is
     * stored before the animation check, so a call made mid-animation still replaces the
     * reference. The keyboard preference is applied 200 ms later, after the layout has settled.
     */
    public void open(LocationSearchView searchView, ViewGroup contentView) {
        Utils.processWorkerQueue();
        this.fullscreen = false;
        this.selectionChanged = false;

        logMessage("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, this.shown);
        this.searchView = searchView;
        if (this.isAnimating) return;

        // Opening twice without closing is an assertion failure.
        Utils.assertTrue(!this.shown, "illegal state");
        this.updateShowUseCurrent();
        this.shown = true;
        this.isAnimating = true;
        this.bindView(contentView);

        if (this.showWeather) {
            this.weatherCache.resetFailedOrOutdated();
            this.weatherCache.locationIdSignal.add(this.weatherUpdateListener);
        }

        this.showRecentLocations();

        View content = this.searchView.findViewById(R.id.suggestions_section);
        this.contentAnimator = new HighlightTarget(this.contentView);
        this.contentAnimator.onStartSignal.add(event -> showContentOnOpen(event));
        this.contentAnimator.onFinishSignal.add(event -> onOpenAnimationEnd(event));
        this.contentAnimator.animateIn(content);
        this.contentView.postDelayed(() -> applyKeyboardPreference(), 200);
    }

    private void showContentOnOpen(Event e) {
        contentView.setVisibility(View.VISIBLE);
    }

    private void onOpenAnimationEnd(Event e) {
        this.onShowAnimationFinished();
    }

    private void applyKeyboardPreference() {
        searchKeyboardOpen = FeatureFlags.isSearchKeyboardOpen();
        searchView.focusEditor(true);
        if (searchKeyboardOpen) searchView.showKeyboard();

    }

    /**
     * Inflates a new search view into search_container, and throws if the panel is already shown
     * or the container is not empty. On large screens or in landscape the view is 420 dp wide. In
     * fullscreen mode with geolocation off, the view starts in state 5.
     */
    public void openSearch(boolean fullscreen) {
        Utils.processWorkerQueue();
        this.fullscreen = fullscreen;
        this.selectionChanged = false;
        logMessage("open: myIsAnimating=%b, myIsVisible=%b", isAnimating, this.shown);
        if (this.isAnimating) return;

        ViewGroup parent = (ViewGroup)findViewById(R.id.search_container);
        if (this.shown) throw new IllegalStateException("Already shown");
        if ((this.searchView != null) || (parent.getChildCount() > 0)) throw new IllegalStateException("SearchView already added");

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.searchView = (LocationSearchView)inflater.inflate(R.layout.location_search_view, parent, false);

        boolean largeScreen = this.host.getResources().getBoolean(R.bool.large_screen);
        this.orientation = this.host.getResources().getConfiguration().orientation;
        boolean landscape = this.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (largeScreen || landscape) {
            ViewGroup.LayoutParams lp = this.searchView.getLayoutParams();
            lp.width = LayoutDirectionUtils.dpToPx(this.host.getContext(), 420);
            this.searchView.setLayoutParams(lp);
        }
        parent.addView(this.searchView);
        this.updateShowWeather();

        this.updateShowUseCurrent();
        this.shown = true;
        this.isAnimating = true;
        this.bindView(findViewById(R.id.search_container));

        if (this.showWeather) {
            this.weatherCache.resetFailedOrOutdated();
            this.weatherCache.locationIdSignal.add(this.weatherUpdateListener);
        }

        this.showRecentLocations();

        View content = this.searchView.findViewById(R.id.suggestions_section);
        this.contentAnimator = new HighlightTarget(this.contentView);
        this.contentAnimator.onStartSignal.add(event -> onOpenAnimationStart(event));
        this.contentAnimator.onFinishSignal.add(event -> finishOpenAnimation(event));
        this.contentAnimator.animateIn(content);

        searchKeyboardOpen = FeatureFlags.isSearchKeyboardOpen();
        searchView.focusEditor(true);
        if (searchKeyboardOpen) searchView.showKeyboard();

        if (fullscreen) {
            if (!locationManager.isGeoLocationEnabled()) {
                searchView.setState(5);
            }
        }
    }

    private void onOpenAnimationStart(Event e) {
        contentView.setVisibility(View.VISIBLE);
    }

    private void finishOpenAnimation(Event e) {
        this.onShowAnimationFinished();
    }

    /**
     * The action is shown when not fullscreen and geolocation is off. It is also shown when
     * geolocation is on but permission or the location service is missing, even in fullscreen. For
     * example, geolocation on with location services off gives true.
     */
    private void updateShowUseCurrent() {
        showUseCurrent = !fullscreen && !locationManager.isGeoLocationEnabled();
        boolean permission = CompatUtils.hasPermission(host.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean locationServiceEnabled = ActivityLauncher.isLocationServiceEnabled(getActivity());
        if (locationManager.isGeoLocationEnabled() && (!permission || !locationServiceEnabled)) showUseCurrent = true;
    }

    /**
     * Keyboard visibility is stored before the animation check, so it is saved even when a call
     * made mid-animation returns early. Throws if the view was removed or the panel is already
     * closed. Pending and permission state are reset before the view goes away. A fast close skips
     * the out-animation.
     */
    public void closeSearch(boolean fast) {
        if (this.searchView == null) throw new IllegalStateException("SearchView already removed");
        this.searchKeyboardOpen = this.searchView.isKeyboardVisible();
        FeatureFlags.setSearchKeyboardOpen(searchKeyboardOpen);

        Utils.processWorkerQueue();

        logMessage("close: myIsAnimating=%b, myIsVisible=%b", this.isAnimating, this.shown);
        if (this.isAnimating) return;

        if (!this.shown) throw new IllegalStateException("Closed already");

        this.shown = false;

        this.isAnimating = true;
        this.detachListeners();
        this.cancelInfoLoad();
        this.cancelSearch();
        this.cancelGeoRequest();

        this.homeNeedsPermission = false;
        this.homeSearchStarted = false;
        this.showUseCurrent = false;
        this.pendingLocationId = null;
        this.pendingHome = false;
        if (fast) {
            this.hideAndRemove();
            return;
        }

        this.contentAnimator = new HighlightTarget(this.contentView);
        this.contentAnimator.onFinishSignal.add(this.closeAnimationListener);
        this.contentAnimator.animateOut();
    }

    /**
     * Finish listeners are cleared before cancel, so a cancelled download cannot fill the list.
     * The delayed search is only flagged, because its runnable stays queued.
     */
    private void cancelSearch() {
        if (this.suggestionsTask != null) {
            logMessage("cancelSearch: task canceled");
            this.suggestionsTask.onFinishSignal.clear();
            this.suggestionsTask.cancel();
        }
        this.suggestionsTask = null;
        if (this.searchTask != null) {
            this.searchTask.cancelled = true;
        }
        this.searchTask = null;
    }

    /**
     * Throws unless shown. On small screens, rotating to portrait closes the panel fast and
     * reopens it on the next loop pass with the same fullscreen mode, so the view is rebuilt at
     * full width. Rotating to landscape only narrows the view to 420 dp. Large screens keep their
     * layout.
     */
    public void onConfigurationChanged() {
        logMessage("onConfigurationChanged");
        if (!this.shown) {
            throw new IllegalStateException("Window NOT shown");
        }
        boolean largeScreen = this.host.getResources().getBoolean(R.bool.large_screen);
        int orientation = this.host.getResources().getConfiguration().orientation;
        if (!largeScreen && (this.orientation != orientation)) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.closeSearch(true);
                this.logMessage("onConfigurationChanged: reopening search");
                this.handler.post(() -> reopenSearch());
            } else {
                ViewGroup.LayoutParams lp = this.searchView.getLayoutParams();
                lp.width = LayoutDirectionUtils.dpToPx(this.host.getContext(), 420);
                this.searchView.setLayoutParams(lp);
            }
        }
        this.orientation = orientation;
    }

    private void reopenSearch() {
        openSearch(this.fullscreen);
    }

    /**
     * Clears the animating flag, which lets close, voice and touch handling run again.
     */
    private void onShowAnimationFinished() {
        this.logMessage("onShowAnimationFinished");
        this.contentAnimator = null;
        this.isAnimating = false;
        this.onOpened.dispatch(null);
    }

    private void onCloseAnimationFinished(Event e) {
        this.hideAndRemove();
    }

    /**
     * Stops outside-touch handling and resets the search view's streams. It also removes the
     * recent-move subscription that bindView added.
     */
    private void detachListeners() {
        contentView.setOnTouchListener(null);
        if (searchView != null) this.searchView.resetStreams();
        this.locationManager.onRecentMoved.remove(recentMovedListener);
    }

    /**
     * Final step of every close: hides the container, stops the ticker and weather updates,
     * signals onClosed, then removes the search view.
     */
    private void hideAndRemove() {
        this.contentView.setVisibility(View.INVISIBLE);
        this.searchView.resetStreams();
        this.isAnimating = false;
        this.contentAnimator = null;
        this.onClosed.dispatchEmpty();
        if (this.timeTicker.isStarted()) this.timeTicker.stop();
        this.timeTicker.tickSignal.remove(this.timeTickListener);
        this.weatherCache.locationIdSignal.remove(this.weatherUpdateListener);
        this.removeSearchView();
    }

    /**
     * Nothing is removed, and the reference is kept, when the container is absent or already
     * empty. Otherwise the search view reference is dropped with the child views.
     */
    private void removeSearchView() {
        ViewGroup container = (ViewGroup)findViewById(R.id.search_container);
        if ((container == null) || (container.getChildCount() == 0)) return;
        if (this.searchView != null) this.searchView.resetStreams();
        container.removeAllViews();
        this.searchView = null;
    }

    /**
     * In fullscreen mode the list holds only the IP-based location, if it is known. Otherwise the
     * home row comes first, followed by each recent with cached info. Recents without info are
     * skipped, so item.index keeps the position among the recents rather than the view row.
     */
    private List<LocationItem> collectRecents() {
        if (this.fullscreen) {
            List<LocationItem> collection = new ArrayList<LocationItem>();
            IpLocationInfo ipLocationInfo = this.locationManager.getIpLocationInfo();
            if (ipLocationInfo != null) {
                LocationInfo info = LocationInfoCollection.geti().get(ipLocationInfo.getLocationId());
                LocationItem item = new LocationItem();
                item.index = 0;
                item.title = info.getName();
                item.locationId = info.getId();
                item.hasInfo = false;
                collection.add(item);
            }
            return collection;
        }

        List<String> recents = this.locationManager.getRecentLocations();

        LocationInfoCollection infos = LocationInfoCollection.geti();
        List<LocationItem> items = new ArrayList<LocationItem>(recents.size());
        LocationItem home = this.buildHomeItem();
        if (this.recentsOnly) {
            home.iconClickable = false;
            home.actionVisible = false;
            home.iconId = 0;
        }
        items.add(home);
        for (int i = 0, n = recents.size(); i < n; i++) {
            String locationId = recents.get(i);
            LocationInfo info = infos.get(locationId);
            if (info == null) {
                DebugLog.logDebug(String.format("collectRecents: info null for id %s", locationId));
                continue;
            }
            LocationItem item = new LocationItem();
            item.index = i;
            item.title = info.getName();
            item.locationId = locationId;
            item.hasInfo = true;
            boolean isFav = this.locationManager.isFavorite(locationId);
            item.iconId = this.favoriteIcon(isFav);
            item.favorite = isFav;
            item.iconClickable = true;
            item.draggable = true;

            if (isFav) {
                // An analytics event is logged for each favorite every time the list is built.
                Bundle dimensions = new Bundle();
                SystemContext.getInstance().firebaseAnalytics.logEvent("favourite_location_weather_required", dimensions);

                if (this.showWeather) {
                    this.loadWeatherFor(item);
                }
                float timeZone = info.getTimeZone();
                LocationInfo homeInfo = infos.get(this.locationManager.resolveId("#home"));
                // Local time is shown only for favorites whose time-zone offset in hours differs
                // from home's, or when home info is not cached.
                if (!this.recentsOnly && (homeInfo == null || homeInfo.getTimeZone() != timeZone)) {
                    item.time = SystemContext.getInstance().getClock().formatWithOptions(DateUtil.addHours(System.currentTimeMillis(), timeZone), false, true);
                }
            } else {
                item.weather = null;
                item.weatherLoading = false;
                item.time = null;
            }

            if (this.recentsOnly) {
                item.iconId = 0;
                item.iconClickable = false;
                item.draggable = false;
                item.hasInfo = false;
                item.time = null;
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Home resolves from "#home". When geolocation is fully usable (enabled, permitted, service
     * on) or was just detected, the last geolocated id is used instead, with the near-me icon. The
     * title becomes "Home: name", or "Home ?" without cached info. The icon is clickable only when
     * home is not geolocated. A running geo request shows a spinner. The action reads "Use current
     * location", or an outlined "Change" label when permission or service is missing.
     */
    private LocationItem buildHomeItem() {
        LocationItem item = new LocationItem();
        item.iconId = R.drawable.ic_my_location_grey_24dp;
        item.subtitle = Strings.get("\"Home\" is opened on app launch");
        String homeLocationId = this.locationManager.resolveId("#home");
        boolean geoLocationEnabled = this.locationManager.isGeoLocationEnabled() && CompatUtils.hasPermission(this.host.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) && ActivityLauncher.isLocationServiceEnabled(getActivity());
        if (geoLocationEnabled || geoDetected) {
            String lastGeoLocationId = this.locationManager.getLastGeoLocationId();
            if (lastGeoLocationId != null) homeLocationId = lastGeoLocationId;
            geoLocationEnabled = true;
            item.iconId = R.drawable.ic_near_me_grey_24dp;
        }
        LocationInfo homeInfo = homeLocationId == null ? null : LocationInfoCollection.geti().get(homeLocationId);
        String title = homeInfo != null ? homePrefix() + homeInfo.formatTitle() : null;
        if (title == null) title = Strings.get("Home") + " ?";
        item.index = -1;
        item.title = title;
        item.locationId = homeInfo == null ? null : homeInfo.getId();
        item.hasInfo = !this.recentsOnly;
        item.home = true;
        item.iconClickable = !geoLocationEnabled;
        if (geoDetected) item.iconClickable = false;

        if ((!geoLocationEnabled) && (geoTask != null)) {
            item.inProgress = true;
        }

        if ((!geoLocationEnabled) && (this.showUseCurrent)) {
            item.actionVisible = true;
            item.actionText = Strings.get("Use current location");
            item.actionIconId = R.drawable.ic_near_me_white_24dp_v;
            item.actionOutlined = false;
            if (!hasLocationPermission()) {
                item.actionText = Strings.get(Strings.find("Change \"Home\"") == null ? "Change" : "Change \"Home\"");
                item.actionIconId = 0;
                item.actionOutlined = true;
            }
        }
        return item;
    }

    /**
     * Recomputes the displayed time as now shifted by the location's time-zone offset in hours.
     */
    private void updateTime(LocationItem item) {
        LocationInfoCollection infos = LocationInfoCollection.geti();

        LocationInfo info = infos.get(item.locationId);

        item.time = SystemContext.getInstance().getClock().formatWithOptions(DateUtil.addHours(System.currentTimeMillis(), info.getTimeZone()), false, true);
    }

    /**
     * Four cases. While loading, only a spinner shows. With no cached weather, it starts a load
     * unless the last load failed. Fresh weather is shown as is. Outdated weather is shown while a
     * reload starts, unless the last load failed. A finished load arrives through locationIdSignal
     * and onWeatherLoadingFinished.
     */
    private void loadWeatherFor(LocationItem item) {
        String locationId = item.locationId;
        boolean isLoading = this.weatherCache.isLoading(locationId);
        boolean isFailed = this.weatherCache.isFailed(locationId);
        Weather weather = this.weatherCache.getWeatherItem(locationId);

        DebugLog.logDebugFormatted("LocationSearchController", "recent: %s loading=%b, error=%b, hasWeather=%b, isUpdated=%b", locationId, isLoading, isFailed, weather != null, (weather != null && weather.isUpdated()));

        item.weather = null;
        item.weatherLoading = false;

        if (isLoading) {
            item.weatherLoading = true;
            return;
        }

        if (weather == null) {
            if (isFailed) return;
            item.weatherLoading = true;
            this.weatherCache.loadWeather(locationId);
            return;
        }

        item.weather = weather;
        if (!weather.isUpdated()) {
            if (isFailed) return;
            item.weatherLoading = true;
            this.weatherCache.removeWeather(locationId);
            this.weatherCache.loadWeather(locationId);
        }
    }

    /**
     * Below API 23 no runtime permission is checked. In every case the location service must be
     * enabled.
     */
    private boolean hasLocationPermission() {
        boolean do23Check = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (do23Check && !CompatUtils.hasPermission(host.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) return false;
        return ActivityLauncher.isLocationServiceEnabled(getActivity());
    }

    private String homePrefix() {
        return Strings.get("Home") + ": ";
    }

    private void showSuggestions(List<LocationItem> items) {
        logMessage("showSuggestions: count %d", items.size());
        this.searchView.setState(0);
        this.searchView.showSuggestions(items, true);
    }

    private void hideProgress() {
        logMessage("hideProgress");
        this.searchView.setState(0);
    }

    private void showError(LibException error) {
        logMessage("showError");
        this.searchView.showError(error.getErrorMessage());
    }

    /**
     * Removes the finish listener before cancel, so a cancelled request cannot touch the home row.
     */
    private void cancelGeoRequest() {
        Utils.processWorkerQueue();
        if (this.geoTask == null) return;
        logMessage("cancelGeoRequest: task cancelled");
        this.geoTask.onFinishSignal.remove(this.geoFinishListener);
        this.geoTask.cancel();
        this.geoTask = null;
    }

    /**
     * Weather shows only when remote config enables it and compact mode is off.
     */
    public void updateShowWeather() {
        boolean showWeather = YoHost.getInstance().getRemoteConfigController().getConfigBoolean("show_weather_in_location_search");
        boolean value = showWeather && !this.recentsOnly;
        DebugLog.logDebugFormatted("LocationSearchController", "updateShowWeather: showWeather=%b", showWeather);
        if (this.showWeather == value) return;
        this.showWeather = value;
    }

    /**
     * Must be called before voice input, full search or the settings launch, since each starts
     * activities through this controller. The home result listener is registered for request code
     * 20.
     */
    public void setActivityResultController(ActivityResultController controller) {
        this.activityLauncher = controller;
        this.activityLauncher.addListener(20, this.homeResultListener);
    }

    /**
     * Clears the spinner on row 0 only when that row is the home item.
     */
    private void resetHomeProgress() {
        Utils.processWorkerQueue();
        List<LocationItem> items = this.searchView.getItems();
        LocationItem homeItem = items.isEmpty() || !items.get(0).home ? null : items.get(0);
        if (homeItem == null) return;
        homeItem.inProgress = false;
        this.searchView.refreshItem(0);
    }

    private void onDetectHomeRequested() {
        this.detectHome();
    }

    /**
     * Detects home once through a one-off request, unlike trackHome, which turns on continuous
     * geolocation. With the location service off it opens location settings. A permanently blocked
     * permission shows the settings dialog. A missing permission is requested, and a grant starts
     * the request. In fullscreen the result goes to onHomePermissionResult.
     */
    private void detectHome() {
        this.logMessage("detectHome()");
        boolean enabled = ActivityLauncher.isLocationServiceEnabled(this.getActivity());
        if (!enabled) {
            ActivityLauncher.openLocationServiceSettings(this.getActivity());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityLauncher.isPermissionBlocked(this.host.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            this.showPermissionDeniedDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CompatUtils.hasPermission(this.host.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            this.requestLocationPermission(new PermissionResultCallback() {
                @Override
                public void onResult(int[] results) {
                    boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                    if (fullscreen) {
                        onHomePermissionResult(granted);
                        return;
                    }
                    if (granted) {
                        startGeoRequest();
                    } else {
                        showPermissionNeeded();
                    }
                }
            });
        } else {
            this.startGeoRequest();
        }
    }

    /**
     * Row 0 is marked in progress before the duplicate check. The request times out after 10 000
     * ms, and its result arrives in geoFinishListener.
     */
    private void startGeoRequest() {
        LocationItem homeItem = searchView.getHomeItem();
        homeItem.inProgress = true;
        homeItem.actionVisible = true;
        searchView.refreshItem(0);
        Utils.assertNull(this.geoTask, "GeoLocationRequestTask already running");
        if (this.geoTask != null) return;
        GeoLocationMonitor monitor = (GeoLocationMonitor) this.locationManager.getGeoLocationMonitor();
        this.geoTask = new GeoLocationRequestTask(monitor);
        this.geoTask.onFinishSignal.add(this.geoFinishListener);
        this.geoTask.timeoutMillis = 10000L;
        this.geoTask.start();
    }

    /**
     * Same permission path as detectHome, but a grant enables continuous geolocation of home. With
     * the service off it also leaves permission state after opening settings.
     */
    private void trackHome() {
        this.logMessage("trackHome()");
        boolean enabled = ActivityLauncher.isLocationServiceEnabled(this.getActivity());
        if (!enabled) {
            ActivityLauncher.openLocationServiceSettings(this.getActivity());
            if (this.homeNeedsPermission) this.exitPermissionState();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityLauncher.isPermissionBlocked(this.host.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            this.showPermissionDeniedDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !CompatUtils.hasPermission(this.host.getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            this.requestLocationPermission(new PermissionResultCallback() {
                @Override
                public void onResult(int[] results) {
                    boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
                    if (fullscreen) {
                        onHomePermissionResult(granted);
                        return;
                    }
                    if (granted) {
                        enableGeoLocation();
                    } else {
                        showPermissionNeeded();
                    }
                }
            });
        } else {
            this.enableGeoLocation();
        }
    }

    /**
     * The request leaves through permissionRequests. The callback receives the grant results for
     * the location permissions.
     */
    private void requestLocationPermission(PermissionResultCallback callback) {
        String[] permissions = PermissionList.getLocationPermissions();
        this.permissionRequests.dispatch(new PermissionRequest(permissions, callback));
    }

    /**
     * A denial changes nothing. A grant enables geolocation, fixes home to the last geolocated id,
     * stages "#home", and closes fast with a null id. The callback is therefore skipped, but
     * closeResults still reports home.
     */
    private void onHomePermissionResult(boolean granted) {
        if (!granted) {
            return;
        }
        this.enableGeoLocation();
        this.selectionChanged = true;
        this.pendingHome = true;
        this.pendingLocationId = "#home";
        String lastGeoId = this.locationManager.getLastGeoLocationId();
        DebugLog.logDebugFormatted("LocationSearchController", "onInitialHomeSearchPermissionResult: fixedId=%s", lastGeoId);
        locationManager.setFixedHomeId(lastGeoId);
        this.locationManager.setGeoLocationEnabled(true);
        selectLocationAndClose(null, true);
    }

    /**
     * Turns geolocation on and applies it through the location manager. The home row is then shown
     * as detected, with no "Use current location" action. The last geolocated id is staged as
     * home, to be committed on close.
     */
    private void enableGeoLocation() {
        this.locationManager.setGeoLocationEnabled(true);
        this.locationManager.invalidate();
        this.locationManager.apply();
        this.showUseCurrent = false;
        this.geoDetected = true;
        if (homeNeedsPermission || fullscreen) this.exitPermissionState();
        else this.showRecentLocations();
        this.pendingLocationId = this.locationManager.getLastGeoLocationId();
        this.pendingHome = true;
    }

    /**
     * The single button opens this app's system settings. In permission state it also leaves that
     * state.
     */
    private void showPermissionDeniedDialog() {
        Activity activity = this.getActivity();
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setMessage(Strings.get("YoWindow was denied location access.") + " " + Strings.get("Enable location access in YoWindow system settings."));
        adb.setPositiveButton(Strings.format("Open {0}", Strings.getSettingsName()), (dialog, which) -> onPermissionDialogOk(dialog, which));
        AlertDialog dialog = adb.create();
        dialog.show();
    }

    private void onPermissionDialogOk(DialogInterface dialog, int which) {
        this.openLocationSettings();
        if (this.homeNeedsPermission) this.exitPermissionState();
    }

    /**
     * Request code 20 matches homeResultListener, so returning from settings rebuilds the list.
     */
    private void openLocationSettings() {
        Intent intent = ActivityLauncher.createAppSettingsIntent(this.host.getActivity());
        this.activityLauncher.startActivityForResult(20, this.host, intent);
    }

}
