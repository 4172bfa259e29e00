/*
 * Runs a scheduled background weather refresh for the location and request type named in the job
 * extras. onStartJob defers processJob through YoHost.postAfterWork. processJob validates the
 * extras and finishes early when the weather is already fresh; otherwise requestWeatherLoad
 * registers a PendingJob and starts a WeatherLoadTask. For the home location with geo location
 * enabled, the freshness check instead goes through a record callback into checkRecordAndLoad. The
 * load task's listener calls finishJob, which removes the entry and, through postAfterWork, calls
 * jobFinished, asking for a reschedule when the load failed; onStopJob cancels the task instead.
 */
package yo.host.job;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import kotlin.Unit;

import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.util2.ActivityLauncher;
import rs.lib.l.task.AsyncTask2;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

public class WeatherJobService extends JobService {
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, PendingJob> pendingJobs = new HashMap<>();

    /**
     * Returning true keeps the job active until one of the jobFinished calls below runs.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParams) {
        final int jobId = jobParams.getJobId();

        /**
         * We need Host to finish its work before running WeatherLoadTask
         */
        Runnable onWorkFinished = new Runnable() {
            @Override
            public void run() {
                runJob(jobParams);
            }
        };

        YoHost.getInstance().postAfterWork(() -> {
			onWorkFinished.run();
			return null;
		});
        return true;
    }

    private void runJob(JobParameters jobParams) {
        processJob(jobParams);
    }
    public void processJob(JobParameters jobParams) {
        final int jobId = jobParams.getJobId();
        PersistableBundle extras = jobParams.getExtras();
        try {
            // An empty extras bundle is reported and the jobs are rescheduled, but processing
            // still falls through to the reads below.
            if (extras.isEmpty()) {
                DebugLog.analyticsAssert2("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                YoHost.getInstance().getJobController().rescheduleJobs();
            }
        }
        catch (NullPointerException e) {
            DebugLog.analyticsAssert2("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()","skip and rescheduleJobs()");
            YoHost.getInstance().getJobController().rescheduleJobs();
        }
        String locationId, requestId, clientItem;
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItem = extras.getString("clientItem");
        }
        catch (NullPointerException e) {
            DebugLog.analyticsAssert2("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()",
                    "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + DebugLog.recentLog() + "\ncaused by...\n" + Utils.stackTraceToString(e));
            YoHost.getInstance().getJobController().rescheduleJobs();
            // Ending with needsReschedule false leaves retrying to the job controller's
            // rescheduleJobs rather than the system.
            jobFinished(jobParams, false);
            return;
        }
        if (locationId == null) {
            DebugLog.analyticsAssert2("Jobs.WeatherJobService.onStartJob(), locationId=null",
                    "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + DebugLog.recentLog());
            YoHost.getInstance().getJobController().rescheduleJobs();
            jobFinished(jobParams, false);
            return;
        }
        if (requestId == null) {
            DebugLog.analyticsAssert2("Jobs.WeatherJobService.onStartJob(), requestId=null",
                    "skip and rescheduleJobs(), jobId=" + jobId + ", locationId=" + locationId);
            YoHost.getInstance().getJobController().rescheduleJobs();
            jobFinished(jobParams, false);
            return;
        }

        String resolvedId = YoHost.getInstance().getModel().getLocationManager().resolveId(locationId);
        // A location id that cannot be resolved ends the job quietly, without rescheduling.
        if (resolvedId == null) {
            DebugLog.logDebug("WeatherJobService.processJob(), resolvedId is null, skip, locationId=" + locationId + ", jobId=" + jobId);
            jobFinished(jobParams, false);
            return;
        }

        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();

        WeatherRequest rq = locationManager.createWeatherRequest(locationId, requestId);
        // For the home location with geo location on, any current geo weather record may already
        // hold fresh data. The search is therefore delegated and this method returns; pendingJobs
        // stays untouched until requestWeatherLoad.
        if ("#home".equals(locationId) && locationManager.isGeoLocationEnabled()) {
            // check whether updated weather already present in any of current geo location weather record
            locationManager.findBestTransientWeatherRecord(true, requestId, record -> {
                checkRecordAndLoad(jobParams, locationId, requestId, clientItem, record);
            });
            return;
        }

        // check whether updated weather already present
        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(rq,  false);
        if (record != null && record.isUpdated()) {
            jobFinished(jobParams, false);
            return;
        }

        requestWeatherLoad(jobParams, locationId, requestId, clientItem);
    }

    private void checkRecordAndLoad(JobParameters jobParams, String locationId, String requestId, String clientItem, WeatherCacheRecord record) {
        // Applies the same freshness rule as the non-home path: an updated record ends the job
        // without a load.
        if (record != null && record.isUpdated()) {
            jobFinished(jobParams, false);
            return;
        }

        requestWeatherLoad(jobParams, locationId, requestId, clientItem);
    }

    private void requestWeatherLoad(JobParameters jobParams, String locationId, String requestId, String clientItem) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        final int jobId = jobParams.getJobId();

        WeatherRequest rq = locationManager.createWeatherRequest(locationId, requestId);
        // The check is per location, request type and provider, so a load already in progress ends
        // this job without rescheduling.
        boolean loading = WeatherManager.geti().isLoading(locationId, requestId, rq.getProviderId());
        DebugLog.logDebug("WeatherJobService.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", loading=" + loading);
        if (loading) {
            // somebody is already loading it
            jobFinished(jobParams, false);
            return;
        }

        PendingJob pj = new PendingJob();

        pj.params = jobParams;

        // Registered only once a load is certain, so the early exits above never leave an entry
        // behind.
        pendingJobs.put(jobId, pj);


        rq.background = true;
        rq.clientItem = clientItem + "_s";

        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(rq,  false);
        String providerId = rq.getProviderId();
        // When the request names no provider, the cached record's provider is used for the remote
        // config check.
        if (providerId == null && record != null) providerId = record.providerId;

        RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();
        // The screen-off delay applies only when remote config allows background weather for that
        // provider and the host reports its notification as shown. The delay value comes from
        // "limit_background_weather_delay_ms".
        if (remoteConfig.isBackgroundWeatherAllowed(providerId) && YoHost.getInstance().isNotificationShown()) {
            boolean isScreenOff = !ActivityLauncher.isScreenOn(getApplicationContext());
            DebugLog.logDebug("WeatherJobService.isScreenOff=" + isScreenOff);
            if (isScreenOff) {
                rq.downloadDelay = remoteConfig.getConfigLong("limit_background_weather_delay_ms");
                DebugLog.logDebug("WeatherJobService.downloadDelay=" + rq.downloadDelay + ", clientItem=" + clientItem);
            }
        }

        WeatherLoadTask task = new WeatherLoadTask(rq);
        pj.task = task;
        task.setName(task.getName() + ", from WeatherJobService");
        task.onFinishSignal.add(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((rs.lib.event.Event)e);
            }

            public void onFinish(rs.lib.event.Event e) {
                WeatherLoadTask t = (WeatherLoadTask)((AsyncTask2)e).getTargetTask();
                t.getError();
                t.onFinishSignal.remove(this);
                // A cancelled task came from onStopJob, which already removed the entry, so
                // finishJob is skipped.
                if (t.isCancelled()) return;
                // A failed load asks JobScheduler to retry; success finishes the job for good.
                boolean needsReschedule = t.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
        task.start();
    }

    /**
     * Returning false asks the system not to reschedule the stopped job.
     */
    @Override
    public boolean onStopJob(JobParameters runtimeJobParams) {
        int jobId = runtimeJobParams.getJobId();
        PendingJob pj = pendingJobs.remove(jobId);
        if (pj  != null && pj.task != null) {
            pj.task.cancel();
        }
        return false;
    }

    private void finishJob(int jobId, final boolean needsReschedule) {

        // Removing the entry first means a repeated or post-stop call finds nothing and only logs
        // an assert with the recent log.
        final PendingJob item = pendingJobs.remove(jobId);
        if (item == null) {
            DebugLog.analyticsAssert2("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + DebugLog.recentLog());
            return;
        }
        // jobFinished is deferred through postAfterWork, like the start, and the removed entry is
        // captured for its parameters.
        YoHost.getInstance().postAfterWork(() -> {
            return completeJob(item, needsReschedule);
        });
    }

    private Unit completeJob(PendingJob item, boolean needsReschedule) {
        jobFinished(item.params, needsReschedule);
        return null;
    }

    /**
     * Pairs the running weather load with the JobParameters that jobFinished needs.
     */
    private static class PendingJob {
        public WeatherLoadTask task;
        public JobParameters params;
    }
}
