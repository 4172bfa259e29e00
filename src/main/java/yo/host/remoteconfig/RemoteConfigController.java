/*
 * Schedules periodic remote config fetches with a Timer and keeps the last attempt time and last
 * successful download time in SharedPreferences. start either launches a RemoteConfigDownloadTask
 * at once or arms the timer for the rest of the interval. The task registers through
 * onDownloadStarted and reports back through onDownloadComplete, which clears the pending task,
 * re-arms the timer if start has run, and on success activates the fetched values and dispatches
 * fetchedCallbacks. The remaining methods read typed values from the active config, with a few
 * local overrides.
 */
package yo.host.remoteconfig;

import android.content.SharedPreferences;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.Task2;
import rs.lib.core.time.Timer;
import rs.lib.signal.Signal;
import rs.lib.time.DateUtil;
import yo.host.YoHost;
import yo.host.settings.BuildDefaults;
import yo.host.settings.HostModel;

public class RemoteConfigController {
    /**
     * At one hour (3,600,000 ms), the cache expiration below works out to (3,600,000 − 300,000) /
     * 1000 = 3300 s. It is computed once when the class loads, so later changes to fetchIntervalMs
     * do not update it.
     */
    static long fetchIntervalMs = 60 * 60 * 1000; // 1 hour

    // fetch interval minus 5 minutes, in seconds
    public static long cacheExpirationSeconds = Math.max(0,
            (fetchIntervalMs - 5 * 60 * 1000) / 1000);

    public static boolean forceDownload = false; // if true, a fetch is always needed and cache expiration becomes 0

    /**
     * When non-null, getConfigString returns this instead of the remote value for that key.
     */
    public static String radarBaseUrl = null; // the debug options' server, read as foreca_radar_base_url

    /**
     * Dispatched with a null argument after each activation of fetched values.
     */
    public Signal fetchedCallbacks = new Signal();
    private Timer fetchTimer;
    /**
     * Non-null while a fetch is in flight; set by onDownloadStarted and cleared by
     * onDownloadComplete.
     */
    private RemoteConfigDownloadTask downloadTask = null;
    /**
     * Held in a field so the same listener instance is attached to each timer.
     */
    private EventListener fetchListener = (EventListener<Event>) event -> RemoteConfigController.this.onTimerTick(event);

    private FirebaseRemoteConfig remoteConfig;

    public RemoteConfigController() {
        this.remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    public void start() {
        fetchTimer = new Timer(fetchIntervalMs);
        fetchTimer.getEventDispatcher().add(fetchListener);

        if (isFetchNeeded()) {
            // When a task is already pending, no timer is armed here; onDownloadComplete arms it
            // when that task finishes.
            if (downloadTask != null) {
                return;
            }
            startDownloadTask();
        } else {
            scheduleNextTick();
        }
    }

    public boolean isFetchNeeded() {
        long now = DateUtil.currentTime();
        long lastFetchTime = getLastFetchAttemptTime();
        // A stored 0 means the attempt time was reset. For example, a last attempt 90 minutes ago
        // gives 5,400,000 > 3,600,000, so a fetch is needed; 30 minutes ago gives no fetch.
        return lastFetchTime == 0 || (now - lastFetchTime) > fetchIntervalMs || forceDownload;
    }

    private void scheduleNextTick() {
        long now = DateUtil.currentTime();
        long lastFetchTime = getLastFetchAttemptTime();
        long delay = fetchIntervalMs;
        if (lastFetchTime != 0) {
            // The delay is the rest of the interval; an attempt 20 minutes ago gives 2,400,000 ms.
            delay = lastFetchTime + fetchIntervalMs - now;
        } else {
            DebugLog.analyticsAssertNoLabel("RemoteConfigController.scheduleNextDownloadTick(), lastFetchTime is null");
        }

        if (forceDownload) {
            delay = 30000;
        }

        // An overdue interval gives a negative delay, so the next tick is placed one minute out
        // instead.
        if (delay < 0) {
            delay = 60 * 1000;
        }

        fetchTimer.setDelay(delay);
        // Cancelling first restarts any running countdown with the new delay.
        fetchTimer.cancel();
        fetchTimer.start();
    }

    private void tick() {
        DebugLog.logDebug("RemoteConfigController.tick()");
        // A still-pending task is only reported as a non-fatal exception, and a second task is
        // started anyway.
        if (downloadTask != null) {
            Crashlytics.logException(new IllegalStateException("myPendingDownloadTask is not null"));
        }
        startDownloadTask();
    }

    private void startDownloadTask() {
        new RemoteConfigDownloadTask(this).start();
    }

    public boolean isReleaseUpdateAvailable() {
        int currentVersion = ActivityLauncher.getVersionCode(SystemContext.getInstance().getContext());
        long newVersion = getConfigLong("release_version_code");
        // Compares the installed version code with the remote long. For example, installed 500 and
        // remote 510 gives true.
        return currentVersion < newVersion;
    }

    public boolean isMandatoryUpdateRequired() {
        int currentVersion = ActivityLauncher.getVersionCode(SystemContext.getInstance().getContext());
        long newVersion = getConfigLong("mandatory_version_code");
        return currentVersion < newVersion;
    }

    void onDownloadStarted(RemoteConfigDownloadTask task) {
        // Called when the task starts; marks it as pending. onDownloadComplete clears it.
        downloadTask = task;
    }

    /**
     * The timer is re-armed before the success check, so failed fetches are retried at the next
     * interval too.
     */
    public void onDownloadComplete(Task2 task) {
        downloadTask = null;
        if (fetchTimer != null) {
            scheduleNextTick();
        }

        if (!task.isSuccess()) {
            return;
        }

        activateFetchedConfig();
    }

    public void activateFetchedConfig() {
        DebugLog.logDebug("Remote config download success");
        remoteConfig.activateFetched();
        fetchedCallbacks.dispatch(null);
    }

    public boolean hasDiscount() {
        long percent = getDiscountPercent();
        return percent != 0;
    }

    public long getDiscountPercent() {
        // The remote key depends on whether the unlock manager reports store distribution.
        String key = YoHost.getInstance().getModel().getUnlockManager().isStoreDistributed() ? "subscription_discount_percent" : "discount_percent";
        return getConfigLong(key);
    }

    public String getDiscountSaleId() {
        if (!hasDiscount()) {
            return null;
        }
        Date date = new Date();
        // Date.getMonth is zero-based and getYear counts from 1900, so the third month of year Y
        // yields "discountSale_2/Y", giving one id per month.
        return "discountSale_" + date.getMonth() + "/" + (date.getYear() + 1900);
    }

    public boolean isAggressiveBackgroundDownloadForbidden() {
        long thresholdApi = remoteConfig.getLong("aggressive_background_download_forbidden_since_android_api");
        // True when the device's API level is below the remote threshold; for example, a threshold
        // of 26 on API 24 gives true.
        return Build.VERSION.SDK_INT < thresholdApi;
    }

    public boolean isInternetAccessLocked() {
        int versionCode = ActivityLauncher.getVersionCode(YoHost.getInstance().getContext());
        long thresholdCode = remoteConfig.getLong("internet_access_lock_before_version_code");
        // Locked either by the remote boolean or when the installed version code is below the
        // remote threshold.
        return remoteConfig.getBoolean("internet_access_lock") || versionCode < thresholdCode;
    }

    public boolean isBackgroundWeatherAllowed(String weather) {
        String value = getConfigString("limit_background_weather");
        if (value == null) {
            return false;
        }

        if ("all".equals(value)) {
            return true;
        }

        if (weather == null) {
            return false;
        }

        // The value is a pipe-separated list matched by substring. For example, "rain|snow" allows
        // "light rain".
        String[] tokens = value.split("\\|");
        for(String token: tokens) {
            if (weather.contains(token)) {
                return true;
            }
        }
        return false;
    }

    public String getConfigString(String key) {
        if (DebugFlags.verbose) {
        }
        String value = remoteConfig.getString(key);
        // The local radar URL override applies only to this one key.
        if ("foreca_radar_base_url".equals(key) && radarBaseUrl != null) value = radarBaseUrl;

        // hack for subscription SKU
        if ("month_sku".equals(key) && "unlimited_monthly".equals(value) && BuildDefaults.defaultStore == HostModel.Store.HUAWEI) {
            value = "unlimited_monthly_fixed";
        }

        return value;
    }

    public long getConfigLong(String key) {
        if (DebugFlags.verbose) {
        }
        return remoteConfig.getLong(key);
    }

    public boolean getConfigBoolean(String key) {
        if (DebugFlags.verbose) {
        }
        return remoteConfig.getBoolean(key);
    }


    /**
     * Becomes true after the first successful download; RemoteConfigTaskGroup uses it to decide
     * whether to wait for a fetch.
     */
    public static boolean hasDownloadTimestamp() {
        long t = getLastDownloadTime();
        return !DateUtil.isInvalid(t);
    }

    /**
     * Storing 0 makes isFetchNeeded return true on its next call.
     */
    public static void resetFetchAttemptTime() {
        setLastFetchAttemptTime(0);
    }

    static long getLastFetchAttemptTime() {
        String version = SystemContext.getInstance().getSharedPreferences().getString("remoteConfigDownloadAttemptTimestamp", null);
        return DateUtil.parseDateAlt(version);
    }

    static void setLastFetchAttemptTime(long time) {
        SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
        editor.putString("remoteConfigDownloadAttemptTimestamp", DateUtil.formatDate(time));
        // commit writes synchronously, so an immediate read sees the new attempt time.
        editor.commit();
    }

    /**
     * Tracks successful downloads only, separately from attempt times, which are written before
     * every fetch.
     */
    static long getLastDownloadTime() {
        String version = SystemContext.getInstance().getSharedPreferences().getString("remoteConfigDownloadTimestamp", null);
        return DateUtil.parseDateAlt(version);
    }

    static void setLastDownloadTime(long time) {
        SharedPreferences.Editor editor = SystemContext.getInstance().getSharedPreferences().edit();
        editor.putString("remoteConfigDownloadTimestamp", DateUtil.formatDate(time));
        editor.commit();
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    private void onTimerTick(Event e) {
        tick();
    }
}
