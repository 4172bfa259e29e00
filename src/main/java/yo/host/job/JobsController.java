/*
 * Keeps the app's JobScheduler jobs in step with what currently needs weather data, and queues
 * one-off location and geo-location downloads. After start(), each change signal (notification
 * shown, busy flag, widget list, remote config fetch, options) calls updateJobs. updateJobs builds
 * the set of wanted location/request pairs, cancels periodic weather jobs that are no longer
 * wanted, keeps matching ones and schedules the rest. The enabled flag, driven by remote config,
 * gates both this reconciliation and the download requests. Every schedule call goes through
 * scheduleJob, which reports failures to Crashlytics, and pending-job lookups go through
 * getPendingJobs, which yields null when the scheduler throws.
 */
package yo.host.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.options.NotificationPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.settings.HostModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.repository.Options;
import yo.widget.WidgetConfig;

public class JobsController {
    private EventListener ongoingNotificationListener = e -> onOngoingNotificationSwitch((Event) e);
    private EventListener wallpaperListener = e -> onWallpaperInstalledSwitch((Event) e);
    private EventListener widgetListener = e -> onWidgetInfosChange((Event) e);
    /**
     * Runs after each remote config fetch and recomputes enabled before reconciling jobs, so a
     * config change takes effect without a restart.
     */
    private EventListener controllerListener = new EventListener() {
        @Override
        public void onEvent(Object o) {
            updateEnabled((Event) o);
        }
        public void updateEnabled(Event e) {
            RemoteConfigController remote = YoHost.getInstance().getRemoteConfigController();
            // The controller is turned off only when both hold: a config download timestamp exists
            // and the remote flag is true. If either is missing, enabled stays true.
            boolean isDisable = RemoteConfigController.hasDownloadTimestamp() && remote.getConfigBoolean("disable_job_controller_if_aggressive_background_download_allowed");
            enabled = !isDisable;
            updateJobs();
        }
    };
    private EventListener optionsListener = e -> onOptionsChange((Event) e);
    /**
     * Shared gate read by updateJobs, downloadLocationInfo and downloadGeoLocationInfo. It starts
     * true, so jobs are scheduled before any config fetch arrives.
     */
    private boolean enabled = true;
    /**
     * The default is 15 minutes (900000 ms). scheduleWeatherUpdate overwrites it from remote
     * config before every periodic job it builds.
     */
    private long updateIntervalMillis = 15 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * Static, so it counts scheduleJob calls across all instances. It is only written into crash
     * reports to show how many schedule attempts came before a failure.
     */
    private static long jobCounter;
    /**
     * Both home flags are reset and recomputed on every enabled updateJobs pass. They tell callers
     * whether the home location currently has a current-weather or forecast job wanted.
     */
    private boolean homeScheduled = false;
    private boolean homeForecastScheduled = false;

    /**
     * Reconciles once right away, then subscribes to five change sources. Calling start twice
     * would add each listener twice and double the reconciliation work per event.
     */
    public void start () {
        updateJobs();
        HostModel model = YoHost.getInstance().getModel();
        YoHost.getInstance().notificationSignal.add(ongoingNotificationListener);
        YoHost.getInstance().busySignal.add(wallpaperListener);
        model.getWidgetManager().changeSignal.add(widgetListener);
        YoHost.getInstance().getRemoteConfigController().fetchedCallbacks.add(controllerListener);
        Options.getRead().onChange.add(optionsListener);
    }

    private void onOngoingNotificationSwitch(Event e) {
        DebugLog.logDebug("onOngoingNotificationSwitch(), b=" + YoHost.getInstance().isNotificationShown());
        updateJobs();
    }

    private void onWallpaperInstalledSwitch(Event e) {
        DebugLog.logDebug("onWallpaperInstalledSwitch(), b=" + YoHost.getInstance().isBusy());
        updateJobs();
    }

    private void onWidgetInfosChange(Event e) {
        DebugLog.logDebug("onWidgetInfosChange()");
        updateJobs();
    }

    private void onOptionsChange(Event e) {
        updateJobs();
    }

    /**
     * Idempotent: the wanted set is rebuilt from scratch each time, so repeated calls with
     * unchanged inputs neither cancel nor add jobs.
     */
    private void updateJobs() {
        List<JobInfo> jobs = getPendingJobs();
        // When disabled, every job returned by getAllPendingJobs is cancelled, including download
        // jobs, not only the periodic weather ones.
        if (!enabled) {
            if (jobs == null || jobs.size() == 0) return;
            for (JobInfo job : jobs) {
                int jobId = job.getId();
                getJobScheduler().cancel(jobId);
            }
            return;
        }
        HostModel model = YoHost.getInstance().getModel();
        HashMap<String, JobKey> map = new HashMap<>();

        // Seed for findFreeJobId, which increments before testing. The first weather job therefore
        // gets id 2 or higher, leaving id 1 to the geo-location download.
        int jobId = 1;

        boolean isNotifiedHome = YoHost.getInstance().isNotificationShown();
        boolean isWallpaperInstalled = YoHost.getInstance().isBusy();
        String notifyClientId = null;
        if (isWallpaperInstalled) {
            notifyClientId = "wallpaper";
        }
        // Checked after the wallpaper case, so when both are active the home jobs are tagged
        // "notification".
        if (isNotifiedHome) {
            notifyClientId = "notification";
        }
        // Cleared here so a home location that is no longer used by any client reads false after
        // this pass.
        homeScheduled = false;
        homeForecastScheduled = false;

        // The map is keyed by "location/request". A later entry with the same key replaces an
        // earlier one, so each pair yields at most one job.
        if (isNotifiedHome || isWallpaperInstalled) {
            homeScheduled = true;
            JobKey homeKey = new JobKey("#home", "current", notifyClientId);
            map.put(homeKey.getKey(), homeKey);

            if (NotificationPrefs.isForecastEnabled()) {
                homeForecastScheduled = true;
                JobKey key = new JobKey("#home", "forecast", notifyClientId);
                map.put(key.getKey(), key);
            }
        }

        ArrayList<WidgetConfig> list = model.getWidgetManager().getWidgets();

        int n = list.size();
        for (int i = 0; i < n; i++) {
            WidgetConfig widget = list.get(i);
            // Compared with the raw widget id before normalization, so only widgets stored with
            // exactly "#home" set the home flags.
            boolean isHome = "#home".equals(widget.locationId);
            if (isHome) {
                homeScheduled = true;
            }
            String locationId = LocationUtil.normalizeId(widget.locationId);
            String key = locationId + "/current";
            // An existing entry for this key is kept, so a pair already claimed by the
            // notification or wallpaper keeps that clientItem. Only new pairs are tagged "widget".
            JobKey item = map.get(key);
            if (item == null) {
                item = new JobKey(locationId, "current", "widget");
            }
            map.put(key, item);

            // widget types 3 and 6 also show a forecast
            boolean isForecast = widget.providerId == 3 || widget.providerId == 6;
            // For example, a widget with providerId 3 at location "x" adds both "x/current" and
            // "x/forecast"; any other providerId adds only "x/current".
            if (isForecast) {
                if (isHome) {
                    homeForecastScheduled = true;
                }
                key = locationId + "/forecast";
                JobKey forecastItem = map.get(key);
                if (forecastItem == null) {
                    forecastItem = new JobKey(locationId, "forecast", "widget");
                }
                map.put(key, forecastItem);
            }
        }

        // remove already scheduled jobs which are not in a list of pending requests

        if (jobs != null) {
            // Diff step: each pending periodic WeatherJobService job whose extras rebuild a key
            // still in the map is left running and removed from the map, so it isn't scheduled
            // again. Every other such job is cancelled.
            for (JobInfo info : jobs) {
                boolean isOurJob = WeatherJobService.class.getName().equals(info.getService().getClassName());
                // One-off jobs of the same service are skipped, so they are neither kept nor
                // cancelled here.
                isOurJob = isOurJob && info.isPeriodic();
                if (!isOurJob) continue;
                int id = info.getId();
                PersistableBundle bundle = info.getExtras();
                String requestId = bundle.getString("requestId");
                String locationId = bundle.getString("locationId");
                String key = locationId + "/" + requestId;
                // A kept job retains its original interval and clientItem, even if these have
                // changed since it was scheduled.
                boolean ignore = map.containsKey(key);
                if (ignore) {
                    map.remove(key);
                    continue;
                }
                getJobScheduler().cancel(id);
            }
        }

        // schedule left jobs, we have no such jobs
        for(Map.Entry<String, JobKey> entry: map.entrySet()) {
            JobKey item = entry.getValue();
            // Each loop passes the last id back in, so ids climb. For example, if ids 2 and 3 are
            // pending, the first new job gets 4 and the next search starts from 4.
            jobId = findFreeJobId(jobId, jobs);
            scheduleWeatherUpdate(jobId, item.locationId, item.requestId, item.clientItem);
        }
    }

    /**
     * A null locationId throws because it would break the "location/request" key that updateJobs
     * rebuilds from the extras.
     */
    private void scheduleWeatherUpdate(int jobId, String locationId, String requestId, String clientItem) {
        if (locationId == null) throw new RuntimeException("locationId is null");
        // Remote config gives minutes. For example, 30 becomes 30 * 60000 = 1800000 ms.
        updateIntervalMillis = YoHost.getInstance().getRemoteConfigController().getConfigLong("job_controller_update_interval_minutes") * 60000L;
        String resolvedId = YoHost.getInstance().getModel().getLocationManager().resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        // Locations without a loaded LocationInfo are silently skipped. They stay out of the
        // scheduler until a later updateJobs pass finds them.
        if (info == null) {
            return;
        }
        info.formatTitleWithSubtitle();

        JobInfo.Builder b = new JobInfo.Builder(jobId, new ComponentName(SystemContext.getInstance().getContext().getPackageName(), WeatherJobService.class.getName()));
        // Persisted jobs need the boot-completed permission. scheduleJob treats the
        // IllegalArgumentException naming it as a quiet success.
        b.setPersisted(true);
        b.setPeriodic(updateIntervalMillis);
        b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("locationId", locationId);
        bundle.putString("requestId", requestId);
        bundle.putString("clientItem", clientItem);
        b.setExtras(bundle);
        scheduleJob(jobId, b, "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", host.packageName=" + YoHost.getInstance().getContext().getPackageName());
    }

    /**
     * Schedules a one-off, network-bound download for one location. A request for an id that
     * already has a pending download job is dropped rather than queued twice.
     */
    public void downloadLocationInfo(String locationId, String clientItem) {
        DebugLog.logDebug("JobsController.downloadLocationInfo(), resolvedId=" + locationId + ", myIsEnabled=" + enabled);
        if (!enabled) return;
        String newId = locationId;
        List<JobInfo> jobs = getPendingJobs();

        if (jobs != null) {
            // Only DownloadLocationInfoJobService jobs are compared, matching on the "resolvedId"
            // extra.
            for (JobInfo info : jobs) {
                boolean isOurJob = DownloadLocationInfoJobService.class.getName().equals(info.getService().getClassName());
                if (!isOurJob) continue;
                String id = info.getExtras().getString("resolvedId");
                if (Utils.areEqual(id, newId)) {
                    DebugLog.logDebug("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + newId);
                    return;
                }
            }
        }

        // The search starts above 2, so the id is 3 or higher when the pending list is readable.
        // This call reads the scheduler directly, without the exception handling of
        // getPendingJobs.
        int jobId = pickNewJobId(2);
        DebugLog.logDebug("JobsController.downloadLocationInfo(), resolvedId=" + locationId + ", jobId=" + jobId);
        JobInfo pendingJob = findPendingJob(jobId);
        if (pendingJob != null) {
            getJobScheduler().cancel(jobId);
            DebugLog.logDebug("JobsController, Pending downloadLocationInfo job cancelled due to new request");
        }

        JobInfo.Builder b = new JobInfo.Builder(jobId, new ComponentName(YoHost.getInstance().getContext().getPackageName(), DownloadLocationInfoJobService.class.getName()));
        b.setPersisted(true);
        b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        PersistableBundle pb = new PersistableBundle();
        pb.putString("resolvedId", newId);
        pb.putString("clientItem", clientItem);
        b.setExtras(pb);
        scheduleJob(jobId, b, "downloadLocationInfo(), resolvedId=" + newId + ", host.packageName=" + YoHost.getInstance().getContext().getPackageName());
   }

    /**
     * Uses the fixed id 1 as a single slot: a new request cancels any pending geo download and
     * takes its place, so only the latest coordinates are fetched.
     */
    public void downloadGeoLocationInfo(final double lat, final double lon, final String clientItem) {
        if (!enabled) return;
        // updateJobs starts its search above 1 and downloadLocationInfo above 2, so as long as the
        // pending list is readable, neither hands out id 1 to another job.
        JobInfo pendingJob = findPendingJob(1);
        if (pendingJob != null) {
            getJobScheduler().cancel(1);
            DebugLog.logDebug("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + lat + ", lon=" + lon);
        }
        DebugLog.logDebug("JobsController.downloadGeoLocationInfo()" + lat + ", " + lon +
                ", jobId=" + 1);
        JobInfo.Builder b = new JobInfo.Builder(1, new ComponentName(YoHost.getInstance().getContext().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
        b.setPersisted(true);
        b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putDouble("latitude", lat);
        bundle.putDouble("longitude", lon);
        bundle.putString("clientItem", clientItem);
        b.setExtras(bundle);
        scheduleJob(1, b, "downloadGeoLocationInfo(), latitude=" + lat + ", longitude=" + lon + ", host.packageName=" + YoHost.getInstance().getContext().getPackageName());
    }

    /**
     * Does nothing when no job with id 1 is pending.
     */
    public void cancelGeoLocationInfoDownload() {
        JobInfo job = findPendingJob(1);
        if (job != null) {
            getJobScheduler().cancel(1);
            DebugLog.logDebug("Pending geo-location-info-download job cancelled");
        }
    }

    /**
     * True exactly while a job with id 1 is pending in the scheduler.
     */
    public boolean isGeoLocationInfoDownloadPending() {
        return findPendingJob(1) != null;
    }

    private int pickNewJobId(int m) {
        List<JobInfo> jobs = getJobScheduler().getAllPendingJobs();
        return findFreeJobId(m, jobs);
    }

    /**
     * Returns the first id above m that findJobById reports as free, trying at most 1000
     * candidates before throwing. For example, m=1 with ids 2 and 3 taken returns 4.
     */
    public int findFreeJobId(int m, List<JobInfo> jobs) {
        // With no list available, m itself is returned without incrementing.
        if (jobs == null) {
            return m;
        }
        int n = 1000;
        for (int i = 0; i < n; i++) {
            m++;
            JobInfo job = findJobById(m, jobs);
            if (job == null) {
                return m;
            }
        }
        throw new RuntimeException("Too many jobs tried, n=" + n);
    }

    /**
     * Yields null when the job is absent or the pending list could not be read.
     */
    public JobInfo findPendingJob(int jobId) {
        List<JobInfo> jobs = getPendingJobs();
        if (jobs == null) return null;
        return findJobById(jobId, jobs);
    }

    /**
     * The list only matters for the null check and on older releases. On Android N and later, the
     * scheduler is asked directly for the id.
     */
    public JobInfo findJobById(int id, List<JobInfo> jobs) {
        if (jobs == null) return null;
        // An IllegalArgumentException from getPendingJob is logged with the id, and the id is
        // treated as free.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobInfo job = null;
            try {
                job = getJobScheduler().getPendingJob(id);
            } catch (IllegalArgumentException e) {
                Crashlytics.setInt("jobId", id);
                Crashlytics.logException(e);
            }
            return job;
        }
        for (JobInfo i : jobs) {
            if (i.getId() == id) {
                return i;
            }
        }
        return null;
    }

    /**
     * Returns the scheduler's result code, or 1 when an exception was caught. The pending job is
     * looked up beforehand so a failure report can show whether the id was already in use.
     */
    private int scheduleJob(int jobId, JobInfo.Builder b, String contextString) {
        jobCounter++;
        JobInfo pendingJob = findPendingJob(jobId);
        // Starts at 1 so a caught exception does not also trigger the result-code report below.
        int errorCode = 1;
        try {
            errorCode = getJobScheduler().schedule(b.build());
        } catch (IllegalArgumentException e) {
            // The boot-completed permission case is returned before any Crashlytics data is set.
            if (e.getMessage().contains("RECEIVE_BOOT_COMPLETED")) {
                return 1;
            }
            Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalArgumentException");
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.logException(e);
        } catch (IllegalStateException e) {
            Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalStateException");
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.logException(e);
        }
        // scheduling errors on these devices are not reported
        String deviceName = android.os.Build.MODEL;
        // schedule returns 1 on success and 0 on failure, so this branch covers a rejected
        // JobInfo.
        if (errorCode <= 0) {
            if (!"ZUK Z2121".equals(deviceName) && !"Z6".equals(deviceName)) {
                JobInfo jobFound = findPendingJob(jobId);
                Crashlytics.setString("deviceName", deviceName);
                Crashlytics.setString("allPendingJobs", "" + getPendingJobs());
                Crashlytics.setString("errorCode", "" + errorCode);
                Crashlytics.setString("jobId", "" + jobId);
                Crashlytics.setString("builder", "" + b);
                Crashlytics.setString("ourJobCounter", "" + jobCounter);
                Crashlytics.setString("contextString", contextString);
                Crashlytics.setString("jobFound", String.valueOf(jobFound));
                Crashlytics.setString("jobFoundBefore", String.valueOf(pendingJob));
                Crashlytics.setString("possibleCause", "Returned from schedule(JobInfo) when an invalid parameter was supplied.");
                Crashlytics.logException(new IllegalStateException("JobScheduler.schedule() error"));
            }
        }
        return errorCode;
    }

    /**
     * Precondition: the host must have finished loading, or this throws. Each call is logged with
     * its stack trace before jobs are reconciled.
     */
    public void rescheduleJobs() {
        if (!YoHost.getInstance().isLoadFinished()) throw new IllegalStateException("HostModel is not loaded yet");
        String stackTrace = Utils.currentStackTrace();
        DebugLog.analyticsAssert2("Jobs.rescheduleJobs()", stackTrace);
        updateJobs();
    }

    /**
     * Returns null instead of throwing when the scheduler raises NullPointerException or
     * IllegalArgumentException. Callers treat null as no pending jobs known.
     */
    private List<JobInfo> getPendingJobs() {
        List<JobInfo> jobs = null;
        try {
            jobs = getJobScheduler().getAllPendingJobs();
        } catch (NullPointerException e) {
            DebugLog.analyticsAssert2("JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + Utils.currentStackTrace() + ", caused by...\n" + Utils.stackTraceToString(e) + "\nlog...\n" + DebugLog.recentLog());
        } catch (IllegalArgumentException e) {
            DebugLog.analyticsAssert2("JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + Utils.currentStackTrace() + ", caused by...\n" + Utils.stackTraceToString(e) + "\nlog...\n" + DebugLog.recentLog());
        }
        return jobs;
    }

    /**
     * Looked up on every call instead of cached.
     */
    public JobScheduler getJobScheduler() {
        return (JobScheduler) YoHost.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Reflects the last enabled updateJobs pass; it stays false until that pass runs.
     */
    public boolean isHomeScheduled() {
        return homeScheduled;
    }

    public boolean isHomeForecastScheduled() {
        return homeForecastScheduled;
    }

    /**
     * One wanted weather job, with the client tag stored in the job's extras.
     */
    private static class JobKey {
        public String locationId;
        public String requestId;
        public String clientItem;

        public JobKey(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        /**
         * Same "location/request" format that updateJobs rebuilds from a pending job's extras, so
         * the two can be compared directly.
         */
        public String getKey() {
            return locationId + "/" + requestId;
        }
    }
}
