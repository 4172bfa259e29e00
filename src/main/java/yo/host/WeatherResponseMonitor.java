/*
 * Reacts to successful weather downloads once register has added its listener to the weather
 * manager's finish signal. Current-weather responses adjust the clock correction from the server
 * time, compare location digests and refresh location info on a mismatch, and then update the
 * first-home provider choice. Forecast responses only update that provider choice. Every
 * successful download for the resolved home location is then passed to the wear sync holder, if
 * one exists. All state lives in singletons reached through YoHost, WeatherManager and
 * LocationInfoCollection; this class keeps none of its own beyond the listener.
 */
package yo.host;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.AsyncTask2;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeText;
import rs.lib.util.Utils;

import yo.host.settings.HostModel;
import yo.host.options.GeneralOptions;
import yo.host.wear.WearWeatherSync;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.repository.Options;
import yo.lib.model.weather.FirstHomeWeatherProviders;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public class WeatherResponseMonitor {
    /**
     * Kept in a field so that one listener instance is added to the manager's signal.
     */
    private EventListener weatherTaskListener = (EventListener<Event>) e -> onWeatherTaskFinish(e);

    public WeatherResponseMonitor() {
    }

    /**
     * Nothing is handled until this is called.
     */
    public void register() {
        WeatherManager.geti().onWeatherTaskFinish.add(weatherTaskListener);
    }

    private void onWeatherTaskFinish(Event event) {
        WeatherLoadTask task = (WeatherLoadTask) ((AsyncTask2) event).getTargetTask();
        WeatherRequest request = task.getRequest();
        // Failed or cancelled tasks, and tasks that carry no download task, are ignored entirely,
        // including the home notification.
        if (task.getError() != null || task.isCancelled()) return;
        WeatherDownloadTask downloadTask = task.getDownloadTask();
        if (downloadTask == null) return;

        // The request id selects the handler; any other id goes straight to the home notification.
        if ("current".equals(request.getRequestId())) {
            handleCurrentWeather(downloadTask);
        }

        if ("forecast".equals(request.getRequestId())) {
            handleForecastWeather(downloadTask);
        }

        notifyHomeWeatherLoaded(downloadTask);
    }

    private void handleCurrentWeather(WeatherDownloadTask task) {
        updateLocalGmtCorrection2(task);
        checkCityDigest(task);
        selectGlobalProvider("current", task);
    }

    private void handleForecastWeather(WeatherDownloadTask task) {
        selectGlobalProvider("forecast", task);
    }

    /**
     * Records which provider the server assigned to the first home location for this request type.
     * This happens only when the response is for the current home and that home is still the
     * recorded first home. The change is then applied through WeatherManager.apply.
     */
    private void selectGlobalProvider(String requestId, WeatherDownloadTask task) {
        DebugLog.logDebug("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=" + requestId);

        HostModel model = YoHost.getInstance().getModel();
        LocationManager locationManager = model.getLocationManager();

        boolean homeDefined = locationManager.getFixedHomeId() != null;
        DebugLog.logDebug("homeDefined=" + homeDefined);
        if (!homeDefined) {
            DebugLog.logDebug("Skipped because home is not defined yet");
            return;
        }

        String homeId = locationManager.resolveHomeId();

        // This specific resolved home id is reported as an exception, and the provider choice is
        // left untouched.
        if ("2640729".equals(homeId)) {
            Crashlytics.logException(new IllegalStateException("Oxford unexpected"));
            return;
        }

        String requestLocationId = task.getRequest().getLocationId();
        DebugLog.logDebug("homeId=" + homeId + ", requestLocationId=" + requestLocationId);
        if (!Utils.areEqual(requestLocationId, homeId)) return;

        FirstHomeWeatherProviders firstHomeWeatherProviders = WeatherManager.geti().getFirstHomeWeatherProviders();
        // The provider record is created on the first qualifying response. If creation also
        // returns null, nothing is recorded.
        if (firstHomeWeatherProviders == null) {
            firstHomeWeatherProviders = WeatherManager.geti().createFirstHomeWeatherProviders(homeId);
        }
        if (firstHomeWeatherProviders == null) return;

        String firstHomeId = firstHomeWeatherProviders.getFirstHomeId();
        // If the home changed after the first home was recorded, responses for the new home do not
        // overwrite the record.
        if (!Utils.areEqual(homeId, firstHomeId)) {
            DebugLog.logDebug("firstHomeId mismatch, skipped, homeId=" + homeId + ", firstHomeId=" + firstHomeId);
            return;
        }

        LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
        ServerLocationInfo serverInfo = locationInfo.getServerInfo();
        String serverProviderId = serverInfo.getProviderId(requestId);

        String defaultProviderId = WeatherManager.geti().getDefaultProviderId(requestId);

        DebugLog.logDebug("defaultProviderId=" + defaultProviderId);
        // A provider equal to the default is stored as null. For example, with default "a", a
        // server value "a" stores null and a server value "b" stores "b".
        if (Utils.areEqual(defaultProviderId, serverProviderId)) {
            DebugLog.logDebug("serverProviderId is the default one, serverProviderId reset to null");
            serverProviderId = null;
        }

        DebugLog.logDebug("firstHomeProvider of request=" + requestId + " set to " + serverProviderId);
        firstHomeWeatherProviders.setProvider(requestId, serverProviderId);

        WeatherManager.geti().apply();
    }

    /**
     * check if this computer time offset is correct
     */
    private void updateLocalGmtCorrection2(WeatherDownloadTask task) {
        JSONObject json = task.getJson();
        SystemContext.getInstance().taskRunner.checkThread();
        if (json == null) return;

        // Read this computer's current time
        long localGmt = System.currentTimeMillis();
        // and the time from the server
        long serverGmt = DateUtil.parseDateAlt(JsonUtil.getAttribute(json, "serverTime"));
        // An unparseable server time is reported together with the whole JSON, and the correction
        // stays unchanged.
        if (DateUtil.isInvalid(serverGmt)) {
            Crashlytics.setString("json", JsonUtil.toJsonString(json));
            Crashlytics.logException(new IllegalStateException("serverTime is NaN"));
            return;
        }
        DebugLog.logDebug("Host, updateLocalGmtCorrection(), serverGmt=" + DateUtil.toDateString(serverGmt) + ", localGmt=" + DateUtil.toDateString(localGmt));
        // Both timestamps are floored to whole minutes before subtracting, so the delta is in
        // minutes and is positive when the server is ahead.
        int deltaInMinutes = (int) ((long)Math.floor(serverGmt / 60000.0f) - (long)Math.floor(localGmt / 60000.0f));
        // rounded to half-hour steps
        int vectorGmt = Math.round(deltaInMinutes / 30.0f) * 30;

        // The current correction is read from TimeText. If it already equals the rounded offset,
        // nothing is changed or written.
        int gmtCorrection = TimeText.getHourFormat();
        if (gmtCorrection == vectorGmt) return;
        DebugLog.logSevere("Significant GMT difference between this computer and Skyframe server.\ndelta: " + vectorGmt + " min, gmt correction: " + vectorGmt + " min\nserverGmt=" + serverGmt + "\nlocalGmt=" + localGmt);

        // The new value is set in TimeText first, then read back into the general options, and the
        // options writer is applied.
        TimeText.setHourFormat(vectorGmt);
        GeneralOptions.setGmtCorrectionMinutes(TimeText.getHourFormat());
        Options.getWrite().apply();
    }

    /**
     * Compares the digest in the response with the stored one. A location absent from the
     * collection is reported and its info downloaded instead, while a present location without
     * server info throws.
     */
    private void checkCityDigest(WeatherDownloadTask task) {
        JSONObject json = task.getJson();
        WeatherRequest request = task.getRequest();
        String locationId = request.getLocationId();
        LocationInfoCollection locations = LocationInfoCollection.geti();
        LocationInfo info = locations.get(locationId);
        if (info == null) {
            Crashlytics.setString("id", request.getLocationId());
            Crashlytics.setString("resolvedId", locationId);
            Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
            YoHost.getInstance().downloadLocationInfo(locationId, "checkDigestChange");
            return;
        }
        ServerLocationInfo serverInfo = info.getServerInfo();
        if (serverInfo == null) throw new IllegalStateException("serverInfo is null");
        // The digest comes from "location/digest"; a null or empty value is skipped inside
        // checkLocationDigest.
        JSONObject digestEntry = (JSONObject) JsonUtil.getJson(json, "location/digest");
        String digest = JsonUtil.getAttribute(digestEntry, "value");
        checkLocationDigest(locationId, digest);

        // test city digest, may be not the same if we are in district
        if (serverInfo.isDistrict()) {
            String cityId = serverInfo.getCityId();
            if (cityId == null) throw new IllegalStateException("cityId missing");
            JSONObject cityEntry = (JSONObject) JsonUtil.getJson(json, "location/cityDigest");
            String cityDigest = JsonUtil.getAttribute(cityEntry, "value");
            // For a district, the city's own digest is checked under the city id. If the response
            // lacks it, the report includes the app version name, which stays "?" when the package
            // lookup fails, and the city info is downloaded.
            if (cityDigest != null) {
                checkLocationDigest(cityId, cityDigest);
            } else {
                String version = "?";
                try {
                    PackageInfo pInfo = YoHost.getInstance().getContext().getPackageManager().getPackageInfo(YoHost.getInstance().getContext().getPackageName(), 0);
                    version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    DebugLog.logException(e);
                }
                Crashlytics.setString("cityId", cityId);
                Crashlytics.setString("resolvedId", locationId);
                Crashlytics.setString("version", version);
                Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
                YoHost.getInstance().downloadLocationInfo(cityId, "checkDigestChange");
            }

        }
    }

    /**
     * if the digest differs from the one in serverInfo, downloads the location info from the server
     */
    private void checkLocationDigest(String locationId, String digest) {
        // A missing or empty digest cannot be compared. A location with no info or no server info
        // counts as a mismatch.
        if (digest == null || "".equals(digest)) return;
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        ServerLocationInfo serverInfo = info != null ? info.getServerInfo() : null;
        if (serverInfo != null && Utils.areEqual(serverInfo.getDigest(), digest)) return;
        DebugLog.logDebug("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + (serverInfo != null ? serverInfo.getDigest() : null));

        // When the ActivityLauncher flag is set, the job controller is also asked to download; the
        // direct download below starts in either case.
        if (ActivityLauncher.enabled) {
            YoHost.getInstance().getJobController().downloadLocationInfo(locationId, "newDigestReceivedWithWeather");
        }

        ServerLocationInfoRequest infoRequest = new ServerLocationInfoRequest(locationId);
        // The request is marked for forced update and tagged with the same client item as the job
        // request.
        infoRequest.setForceUpdate(true);
        infoRequest.clientItem = "newDigestReceivedWithWeather";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(infoRequest, YoHost.getInstance().getModel().getLocationManager());
        task.setName("Host.handleCurrentWeatherLoaded()");
        task.start();
    }

    /**
     * Only results whose location id equals the resolved home id are forwarded. A null wear sync
     * holder means nothing is sent.
     */
    private void notifyHomeWeatherLoaded(WeatherDownloadTask task) {
        String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
        WeatherRequest request = task.getRequest();
        if (!Utils.areEqual(homeId, request.getLocationId())) return;
        WearWeatherSync statusHolder = YoHost.getInstance().getWearWeatherSync();
        if (statusHolder != null) {
            statusHolder.putWeather2(homeId, request.getRequestId());
        }
    }

}
