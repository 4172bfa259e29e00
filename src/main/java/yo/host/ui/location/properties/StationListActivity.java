/*
 * Lets the user pick a weather station for a saved location and returns the choice to the caller
 * as an activity result. setupContent reads the intent extras and puts a fixed "Default" row
 * first. When coordinates are given, loadStationList downloads nearby stations, and loadListener
 * appends them to stationAdapter. As each row is drawn, StationAdapter.getView starts a
 * current-weather download for it. weatherListener and onWeatherLoaded then write the temperature,
 * icon and age back into the row's StationItem and refresh the list. weatherTasks holds the
 * pending weather downloads by provider and station, and onReleaseResources cancels them all; a
 * row click ends in returnStation.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import rs.lib.time.DateUtil;
import rs.lib.time.TimeText;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.YoHost;
import yo.lib.android.BaseActivity;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetIconStyler;

public class StationListActivity extends BaseActivity {
    /**
     * Passed to the icon picker so each station's weather icon uses the day or night variant.
     */
    private boolean isNight;
    private LocationInfo location;
    /**
     * Base address for the station-list request; setupContent throws if the extra is absent.
     */
    private String serverScriptUrl;
    private ListView stationListView;
    private LinearLayout progressContainer;
    private View errorView;
    private Button retryButton;
    /**
     * Tracks the current station-list download; it is cleared on success but stays set after an
     * error.
     */
    private JsonDownloadTask loadTask;
    private String locationId;
    private StationAdapter stationAdapter;
    /**
     * One parse buffer shared by every weather result; each onWeatherLoaded call overwrites it
     * before reading values into a row.
     */
    private MomentWeather momentWeather = new MomentWeather();

    public StationListActivity() {
        super(YoHost.getInstance().requestLoader);
    }

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        setContentView(R.layout.station_list);

        isNight = getIntent().getBooleanExtra("extraIsNight", false);
        latitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
        longitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);
        locationId = getIntent().getStringExtra("extraLocationId");
        // Both locationId and serverScriptUrl are required extras, and a missing one stops setup
        // with a RuntimeException.
        if (locationId == null) {
            throw new RuntimeException("locationId missing");
        }
        location = LocationInfoCollection.geti().get(locationId);

        serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");
        if (serverScriptUrl == null) {
            throw new RuntimeException("myServerScriptUrl is null");
        }
        setTitle(location.getName() + " / " + Strings.get("Weather station"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        stationAdapter = new StationAdapter(this, R.layout.station_item_layout, new ArrayList<StationItem>());
        stationListView = (ListView) findViewById(R.id.station_list);
        stationListView.setAdapter(stationAdapter);
        stationListView.setOnItemClickListener(this.itemClickListener);
        this.progressContainer = (LinearLayout) findViewById(R.id.progress_container);
        this.errorView = findViewById(R.id.errorView);
        this.errorView.setVisibility(View.GONE);
        ((TextView)this.errorView.findViewById(R.id.label)).setText(Strings.get("Error"));
        this.retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(Strings.get("Retry"));

        // The empty key marks "no specific station". loadWeather and returnStation then leave
        // provider and station ids null, and onWeatherLoaded treats index 0 as this row.
        StationItem item = new StationItem("", Strings.get("Default"));
        item.summary = Strings.get("We recommend");
        stationAdapter.add(item);

        // Without both coordinates no station list is requested, so the screen shows only the
        // default row.
        if (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {
            loadStationList();
        }
    }

    @Override
    protected void onReleaseResources() {
        // Each task's listener is removed before cancel so that any later finish signal no longer
        // reaches weatherListener; clearing the map also makes handleWeatherLoaded ignore late
        // results.
        Set<String> keySet = this.weatherTasks.keySet();
        for (String key: keySet) {
            WeatherDownloadTask t = this.weatherTasks.get(key);
            t.onFinishSignal.remove(this.weatherListener);
            t.cancel();
        }
        this.weatherTasks.clear();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Delegates only on Honeycomb and later. Returning null otherwise lets the layout inflater
        // create the view by its default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    private void loadStationList() {
        // Only one station-list download should be running, so a leftover task is logged and
        // cancelled before a new one starts.
        if (this.loadTask != null) {
            DebugLog.logSevere("myLoadTask is not null");
            this.loadTask.cancel();
        }
        String url = this.serverScriptUrl + "?request=station_list&lat=" + LocationManager.formatEarthCoordinate(this.latitude) + "&lon=" + LocationManager.formatEarthCoordinate(this.longitude) + "&output=json&format=2";
        // The list is hidden and the spinner shown until handleLoadFinished reveals one or the
        // other.
        hideStationList();
        this.progressContainer.setVisibility(View.VISIBLE);
        this.loadTask = new JsonDownloadTask(url);
        this.loadTask.manual = true;
        this.loadTask.onFinishSignal.add(this.loadListener);
        this.loadTask.start();
    }

    private EventListener loadListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            handleLoadFinished((Event)e);
        }

        public void handleLoadFinished(Event e) {
            // The event itself is the finished task; the field loadTask is read as well, since the
            // success path clears it.
            AsyncTask2 myTask = (AsyncTask2)e;
            JsonDownloadTask task = loadTask;
            progressContainer.setVisibility(View.GONE);
            Exception exception = task.getError();
            if (exception != null) {
                DebugLog.logDebug("onLoadFinish(), error...\n" + exception.getMessage());
                // On error the listener stays attached and loadTask is kept. The retry button
                // reports completion back through the same task's callback rather than calling
                // loadStationList again.
                myTask.markFlagged();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(v->onRetryClick(myTask, v));
                return;
            }
            // On success the listener is detached and loadTask cleared, so the next loadStationList
            // starts without the "not null" warning.
            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            // Cancellation is checked only after cleanup, so a cancelled download still frees
            // loadTask but adds no rows.
            if (task.isCancelled()) {
                return;
            }
            JSONObject json = task.getJson();
            int scrollItemIndex = -1;
            StationInfo selectedStation = location.getStationInfo();
            String selectedStationKey = selectedStation == null? null: selectedStation.getId();
            Set<String> ids = new HashSet<>();
            JSONArray list = JsonUtil.getArray(json, "station");
            if (list != null) {
                int n = list.length();
                for (int i = 0; i < n; i++) {
                    try {
                        JSONObject o = (JSONObject)list.get(i);
                        String id = o.getString("id");
                        // A repeated id is skipped, so only the first entry with that id becomes a
                        // row.
                        if (ids.contains(id)) continue;
                        ids.add(id);
                        String stationKey = null;
                        String title = o.getString("name");
                        // Example: id "ABC" with type "pws" gives key "pws:ABC" and the plain
                        // name. Any other type gives key "ABC" and the title "Airport" plus the
                        // name, localized.
                        if (Utils.areEqual(o.getString("type"), "pws")) {
                            stationKey = "pws:" + id;
                        } else {
                            stationKey = id;
                            title = Strings.get("Airport") + " " + title;
                        }
                        if (selectedStationKey != null && Utils.areEqual(selectedStationKey, stationKey)) {
                            // getCount() is read before add, so it is the index this row is about
                            // to take; with the default row at 0, the first station is index 1.
                            scrollItemIndex = stationAdapter.getCount();
                        }
                        StationItem item = new StationItem(stationKey, title);
                        item.summary = id;
                        item.stationJson = o;
                        stationAdapter.add(item);
                    } catch (JSONException e1) {
                        DebugLog.logException(e1);
                        // A malformed entry stops the loop, but rows already added stay in the
                        // list.
                        break;
                    }
                }
            }

            showStationList();
            int finalScrollItemIndex = scrollItemIndex;
            // Checking is posted to run on a later UI pass, after the list has been made visible;
            // -1 means no row matched the stored station, so nothing is checked.
            stationListView.post(()->selectItem(finalScrollItemIndex));
        }

        private void onRetryClick(AsyncTask2 task, View v) {
            errorView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            task.getCallback().onCompleted(true, true);
        }

        private void selectItem(int itemIndex) {
            if (itemIndex != -1) {
                stationListView.setItemChecked(itemIndex, true);
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            StationItem item = stationAdapter.getItem(position);
            returnStation(item);
        }
    };

    /**
     * Draws each row from its StationItem and starts that row's weather download the first time it
     * is drawn without data.
     */
    private class StationAdapter extends ArrayAdapter<StationItem> {
        private LayoutInflater inflater;
        private int layoutId;

        public StationAdapter(Context context, int layoutResourceId, List<StationItem> list) {
            super(context, layoutResourceId, list);
            this.layoutId = layoutResourceId;
            String service = Context.LAYOUT_INFLATER_SERVICE;
            this.inflater = (LayoutInflater) context.getSystemService(service);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                // Recycled row views are reused and only inflated when none is offered.
                view = this.inflater.inflate(this.layoutId, parent, false);
            }

            StationItem item = getItem(position);
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(item.title);

            TextView summaryView = (TextView) view.findViewById(R.id.summary);
            boolean summaryExists = item.summary != null;
            summaryView.setVisibility(summaryExists? View.VISIBLE: View.GONE);
            if (summaryExists) {
                String summary = item.summary;
                // Example: summary "ABC" with ageText t shows as "ABC (t)"; ageText is only set
                // once a weather result carries an update time.
                if (item.ageText != null) summary += " (" + item.ageText + ")";
                summaryView.setText(summary);
            }

            ImageView weatherIcon = (ImageView) view.findViewById(R.id.weather_icon);
            TextView temperatureView = (TextView) view.findViewById(R.id.temperature);
            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress);
            // The spinner shows until a weather result, success or failure, sets weatherLoaded.
            int progressVisibility = item.weatherLoaded? View.GONE: View.VISIBLE;
            progressBar.setVisibility(progressVisibility);
            boolean weatherExists = !TextUtils.isEmpty(item.temperatureText);
            temperatureView.setVisibility(weatherExists? View.VISIBLE: View.GONE);
            weatherIcon.setVisibility(weatherExists? View.VISIBLE: View.GONE);
            if (weatherExists) {
                temperatureView.setText(item.temperatureText);
                weatherIcon.setImageResource(item.iconResId);
            }
            else if (!item.weatherRequested) {
                loadWeather(item);
            }

            view.setTag(item);

            return view;
        }

    }

    /**
     * Per-row state that both the adapter and the weather callbacks read and write; stationKey is
     * "" for the default row, else "pws:<id>" or a bare id.
     */
    private static class StationItem {
        public String stationKey;
        public String title;
        public String summary;
        public String temperatureText;
        public int iconResId;
        public String ageText;
        /**
         * The raw station entry from the list response, passed back in the result; it stays null
         * for the default row.
         */
        public JSONObject stationJson;
        public boolean weatherLoaded;
        public boolean weatherRequested;

        public StationItem(String key, String title) {
            this.stationKey = key;
            this.title = title;
        }
    }

    private WeatherIconPicker weatherIconPicker = new WeatherIconPicker();

    private void loadWeather(StationItem item) {
        DebugLog.logDebugFormatted("StationListActivity", "loadWeather: item=%s", item.title);

        String stationId = null;
        String providerId = null;
        // For the default row both ids stay null, so the request carries only the location id and
        // the "current" kind.
        if (!Utils.areEqual(item.stationKey, "")) {
            stationId = item.stationKey;
            // The result is unused; every station is requested from the metar provider
            stationId.indexOf("pws:");
            providerId = "metar";
        }

        // Tasks are keyed by providerId + "_" + stationId
        String key = providerId + "_" + stationId;
        // A download already pending for the same key is not duplicated; weatherRequested is then
        // left as it was.
        if (this.weatherTasks.containsKey(key)) return;
        WeatherRequest request = new WeatherRequest(this.locationId, "current");
        if (!TextUtils.isEmpty(providerId)) {
            request.setProviderId(providerId);
        }
        request.clientItem = "stationsList";
        request.manual = true;
        if (!TextUtils.isEmpty(stationId)) {
            request.setStationId(stationId);
        }

        WeatherDownloadTask task = new WeatherDownloadTask(request);
        task.onFinishSignal.add(weatherListener);
        // The listener and map entry are in place before start so that the finish event can find
        // its key.
        this.weatherTasks.put(key, task);

        item.weatherRequested = true;
        task.start();
    }

    /**
     * Pending weather downloads by provider_station key; entries are added in loadWeather and
     * removed when their result arrives or on release.
     */
    private Map<String, WeatherDownloadTask> weatherTasks = new HashMap<>();

    private EventListener weatherListener = new EventListener() {
        @Override
        public void onEvent(Object e) {
            handleWeatherLoaded((Event)e);
        }

        public void handleWeatherLoaded(Event e)
        {
            AsyncTask2 myTask = (AsyncTask2)e;
            // The finished event wraps the WeatherDownloadTask, whose request rebuilds the same
            // key used in loadWeather.
            WeatherDownloadTask task = (WeatherDownloadTask)myTask.getTargetTask();
            WeatherRequest request = task.getRequest();
            String key = request.getProviderId() + "_" + request.getStationId();
            // Results for keys no longer tracked, such as after onReleaseResources cleared the
            // map, are dropped.
            if (!weatherTasks.containsKey(key)) return;

            weatherTasks.remove(key);
            // When the response lacks a "weather" object this is null, and onWeatherLoaded marks
            // the row loaded without a temperature.
            JSONObject json = JsonUtil.getObject(task.getJson(), "weather");
            onWeatherLoaded(request.getProviderId(), request.getStationId(), json);
        }
    };

    /**
     * NaN marks a coordinate not given in the intent; see the check in setupContent.
     */
    private double latitude = Double.NaN;

    private double longitude = Double.NaN;

    private void onWeatherLoaded(String providerId, String stationId, JSONObject json) {
        DebugLog.logDebugFormatted("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, json != null);

        // The default row is the fallback target, and the search starts at 1 to skip it. A station
        // id that matches no row also lands on row 0.
        StationItem item = stationAdapter.getItem(0);
        if (!TextUtils.isEmpty(providerId)) {
            int n = this.stationAdapter.getCount();
            for (int i = 1; i < n; i++) {
                StationItem station = stationAdapter.getItem(i);
                if (station.stationKey.equals(stationId)) {
                    item = stationAdapter.getItem(i);
                    break;
                }
            }
        }
       item.weatherLoaded = true;
        int iconBase = WidgetIconStyler.getDefaultIconRes(null);
        item.temperatureText = null;
        // The row starts with no temperature and the unsupported icon, and only a parsed result
        // replaces both; the icon ids are offsets added to the styler's base resource.
        item.iconResId= WeatherIcon.UNSUPPORTED + iconBase;
        if (json != null) {
            momentWeather.readJson(json);
            item.temperatureText = WeatherUtil.formatTemperature(momentWeather, false);
            item.iconResId = iconBase + this.weatherIconPicker.pickForDayTime(momentWeather, isNight);
            long updateTime = momentWeather.updateTime.value;
            // An update time of 0 counts as missing, so it is reported and ageText is left unset.
            if (updateTime == 0) {
                DebugLog.analyticsAssertNoLabel("StationsListActivity, updateTime is null");
            } else {
                // Times are in milliseconds and formatRelative gets seconds, e.g. 90000 ms old
                // gives 90.
                item.ageText = TimeText.formatRelative((DateUtil.currentTime() - updateTime) / 1000);
            }
        }

        // Redraws the rows so getView shows the new temperature and icon and hides the spinner.
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * Sends back provider id, station id and the station's JSON, then closes; for the default row
     * the provider and station ids are null.
     */
    private void returnStation(StationItem item) {
        Intent intent = new Intent();
        intent.setClass(this, StationListActivity.class);
        String stationId = null;
        String providerId = null;
        if (!Utils.areEqual(item.stationKey, "")) {
            stationId = item.stationKey;
            stationId.indexOf("pws:");
            providerId = "metar";
        }
        intent.putExtra("extraProviderId", providerId);
        intent.putExtra("extraStationId", stationId);
        // The station entry is sent as a string, since a JSONObject cannot be put into an intent
        // extra directly.
        intent.putExtra("extraStationJson", JsonUtil.toJsonString(item.stationJson));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void hideStationList() {
        this.stationListView.setVisibility(View.GONE);
    }

    private void showStationList() {
        this.stationListView.setVisibility(View.VISIBLE);
    }
}
