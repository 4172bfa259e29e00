/*
 * Downloads location info for an Android location in the foreground, with automatic retries.
 * download checks a distance and time limit, registers a connectivity receiver and a listener on
 * the landscape download scheduler, and starts a LocationInfoDownloadTask. When the task finishes,
 * a success is passed to the GeoLocationMonitor and monitoring stops, and an error schedules a
 * retry through the RetryController. A network reconnect or the scheduler leaving its ready state
 * can restart the download early. The fields task, requestedLocation, registered and the
 * last-success values are the state shared by these paths.
 */
package yo.host.location2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.RetryController;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class ForegroundLocationInfoDownloader extends LocationInfoDownloader {
    /**
     * Only read by suspend: when false, the scheduler reaching its ready state cancels the running
     * task and disables retries.
     */
    public boolean autoRetry = true;
    private EventListener downloadFinishListener = new EventListener() {
        public void onEvent(Object event) {
            onDownloadFinished((Event) event);
        }

        // Clears the task field before acting, so isPending is already false when applyResult or
        // handleError run. Removing the listener keeps a finished task from calling back again.
        public void onDownloadFinished(Event event) {
            LocationInfoDownloadTask task = ForegroundLocationInfoDownloader.this.task;
            ForegroundLocationInfoDownloader.this.task = null;
            task.onFinishSignal.remove(this);
            if (GeoLocationMonitor.debug) {
                DebugLog.logDebug("onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled());
                if (task.isCancelled()) {
                    DebugLog.logDebug("cancelled stack...\n" + Utils.currentStackTrace());
                }
            }
            // A cancelled task is neither applied nor retried.
            if (!task.isCancelled()) {
                if (task.getError() == null) {
                    ForegroundLocationInfoDownloader.this.applyResult(task);
                } else {
                    ForegroundLocationInfoDownloader.this.handleError(task);
                }
            }
        }
    };
    private LocationInfoDownloadTask task = null;
    private Context context;
    private Location requestedLocation;
    /**
     * Runs retryRunnable after an error. It is created in the constructor and set to null by
     * dispose.
     */
    private RetryController retryController;
    private final Runnable retryRunnable = new Runnable() {
        public void run() {
            ForegroundLocationInfoDownloader.this.retryDownload();
        }
    };
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                ForegroundLocationInfoDownloader.this.onConnectivityChanged(context);
            }
        }
    };
    /**
     * Starts false and changes only when a connectivity broadcast reports a different state, so
     * repeated broadcasts with the same state are ignored.
     */
    private boolean networkConnected = false;
    /**
     * Marks whether the receiver and the scheduler listener are attached, so stopMonitoring only
     * unregisters what download registered.
     */
    private boolean registered;
    private  final EventListener monitorListener = new EventListener() {
        public void onEvent(Object eventObject) {
            ForegroundLocationInfoDownloader.this.onMonitorChanged((Event) eventObject);
        }
    };
    /**
     * NaN until the first successful download, which turns off the short-distance check in
     * download.
     */
    private float lastLatitude = Float.NaN;
    private float lastLongitude = Float.NaN;
    private long lastDownloadTime = 0;
    private String lastLocationId;

    public ForegroundLocationInfoDownloader(Context context) {
        this.context = context;
        this.retryController = new RetryController(this.retryRunnable);
        this.retryController.name = "ForegroundLocationInfoDownloader";
    }

    public void dispose() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        stopMonitoring();
        this.retryController.dispose();
        this.retryController = null;
    }

    @Override
    public void download(Location location, boolean manual) {
        if (location == null) {
            throw new IllegalStateException("androidLocation is null");
        }
        DebugLog.logDebug("ForegroundLocationInfoDownloader.download()");
        // A retry that is already scheduled is cancelled before the pending check, so only a
        // running task makes this call throw.
        this.retryController.setEnabled(true);
        this.retryController.cancel();
        if (isPending()) {
            throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
        }
        long now = DateUtil.currentTime();
        // A new location closer than 100 m within 10 minutes of the last download is reported and skipped
        if (!Float.isNaN(this.lastLatitude) && !Float.isNaN(this.lastLongitude) && now < this.lastDownloadTime + 600000) {
            double lat = location.getLatitude();
            double longi = location.getLongitude();
            // If the new location has NaN coordinates, the distance check is skipped and the
            // download goes ahead.
            if (!(Double.isNaN(lat) || Double.isNaN(longi))) {
                double dist = Utils.haversineDistance(this.lastLatitude, this.lastLongitude, lat, longi);
                // Example: the last success was at the same point, and a location 60 m away
                // arrives 5 minutes later. The details are logged, monitoring stops and no task
                // starts.
                if (dist < 100.0d) {
                    Crashlytics.setString("gmt", DateUtil.toDateString(DateUtil.currentTime()));
                    Crashlytics.setDouble("distanceMeters", dist);
                    Crashlytics.setString("myLastLocationId", this.lastLocationId);
                    Crashlytics.setFloat("myLastLatitude", this.lastLatitude);
                    Crashlytics.setFloat("myLastLongitude", this.lastLongitude);
                    Crashlytics.setDouble("androidLocation.getLatitude()", location.getLatitude());
                    Crashlytics.setDouble("androidLocation.getLongitude()", location.getLongitude());
                    Crashlytics.logException(new IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successfull location download, download task cancelled"));
                    cancel();
                    return;
                }
            }
        }
        // The receiver and listener are attached before the task starts, so a finish or a network
        // change can already be handled by the monitoring paths.
        this.registered = true;
        this.requestedLocation = location;
        this.context.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        YoHost.getInstance().getLandscapeDownloadScheduler().listeners.add(this.monitorListener);
        startDownload(manual);
    }

    private void stopMonitoring() {
        this.retryController.cancel();
        if (this.registered) {
            this.context.unregisterReceiver(this.connectivityReceiver);
            YoHost.getInstance().getLandscapeDownloadScheduler().listeners.remove(this.monitorListener);
        }
        this.registered = false;
    }

    @Override
    public void cancel() {
        DebugLog.logDebug("ForegroundLocationInfoDownloader.cancel()");
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        stopMonitoring();
    }

    private void startDownload(boolean manual) {
        // The previous task is cancelled but its finish listener is not removed here before the
        // field is replaced.
        if (this.task != null) {
            this.task.cancel();
        }
        this.task = createTask(this.requestedLocation, manual);
        this.task.onFinishSignal.add(this.downloadFinishListener);
        if (GeoLocationMonitor.debug) {
            DebugLog.logDebug("ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + this.requestedLocation.getLatitude() + ", lon=" + this.requestedLocation.getLongitude());
        }
        this.task.start();
    }

    @Override
    public boolean isPending() {
        // A scheduled retry counts as pending even when no task is running.
        return this.task != null || this.retryController.isPending();
    }

    @Override
    public Location getLocation() {
        return this.requestedLocation;
    }

    private LocationInfoDownloadTask createTask(Location androidLocation, boolean manual) {
        double latitude = androidLocation.getLatitude();
        double longitude = androidLocation.getLongitude();
        // With the fixed-location switch on, the request uses those coordinates. requestedLocation
        // still holds the real Android location.
        if (GeoLocationMonitor.useFixedLocation) {
            latitude = GeoLocationMonitor.fixedLatitude;
            longitude = GeoLocationMonitor.fixedLongitude;
        }
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        // The coordinates are narrowed to float. The same float values are read back in
        // applyResult and become the reference point for the distance check.
        request.setCoordinates((float) latitude, (float) longitude);
        request.clientItem = "foregroundDownloader";
        LocationInfoDownloadTask result = new LocationInfoDownloadTask(request, locationManager);
        result.manual = manual;
        result.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");
        return result;
    }

    private void retryDownload() {
        startDownload(false);
    }

    private void applyResult(LocationInfoDownloadTask task) {
        // The monitor is given the request's coordinates, not requestedLocation. With a fixed
        // location these are the fixed values.
        this.retryController.cancel();
        ((GeoLocationMonitor) YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor()).onLocationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), task.getInfo());
        this.lastLatitude = task.getRequest().getLatitude();
        this.lastLongitude = task.getRequest().getLongitude();
        this.lastDownloadTime = DateUtil.currentTime();
        this.lastLocationId = task.getInfo().getId();
        // After a success the receiver and scheduler listener are removed, so later network or
        // scheduler changes no longer restart anything.
        stopMonitoring();
    }

    private void handleError(LocationInfoDownloadTask task) {
        // Each task error only schedules a retry. When and whether retryDownload runs is up to the
        // RetryController.
        this.retryController.scheduleRetry();
    }

    private void onConnectivityChanged(Context context) {
        boolean isConnected = false;
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            isConnected = true;
        }
        if (this.networkConnected != isConnected) {
            this.networkConnected = isConnected;
            if (GeoLocationMonitor.debug) {
                DebugLog.logDebug("onConnectivityAction(), networkConnected=" + isConnected);
            }
            // A download starts on reconnect only when no task is running, and it is marked manual
            // (true).
            if (this.networkConnected && this.task == null) {
                startDownload(true);
            }
        }
    }

    private void onMonitorChanged(Event e) {
        // The ready state suspends the download. Any other scheduler state resumes it.
        if (YoHost.getInstance().getLandscapeDownloadScheduler().isInReadyState()) {
            suspend();
        } else {
            resume();
        }
    }

    private void suspend() {
        // With autoRetry left at its default of true, suspend does nothing.
        if (!this.autoRetry) {
            if (this.task != null) {
                this.task.cancel();
            }
            this.retryController.setEnabled(false);
        }
    }

    private void resume() {
        this.retryController.setEnabled(true);
        // A retry that was waiting is replaced by an immediate manual download instead of waiting
        // for its delay.
        if (this.retryController.isPending()) {
            this.retryController.cancel();
            startDownload(true);
        }
    }
}
