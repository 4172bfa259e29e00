/*
 * Runs a scheduled background job that resolves location info for a coordinate pair and then
 * refreshes the home weather. onStartJob defers startDownload through YoHost.postAfterWork.
 * startDownload builds a LocationInfoDownloadTask and records it, with the job parameters, in
 * pendingJobs under the job id. When the download succeeds, the geo monitor is told, up to two
 * weather refreshes run inside a CompositeTask, and finishJob then removes the entry and, again
 * through postAfterWork, calls jobFinished. onStopJob removes the entry and cancels the task, and
 * the cancelled task's listener returns before reaching finishJob.
 */
package yo.host.job;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import kotlin.Unit;

import java.util.HashMap;

import rs.lib.DebugLog;
import rs.lib.l.task.AsyncTask2;
import rs.lib.l.task.CompositeTask;
import rs.lib.task.ManualTask;
import rs.lib.util3.DebugFlags;

import yo.host.YoHost;
import yo.host.location2.GeoLocationMonitor;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

public class DownloadGeoLocationInfoJobService extends JobService {
	/**
	 * Maps a job id to its in-flight job. An entry exists from startDownload until onStopJob or
	 * finishJob removes it, and finishJob needs it present to call jobFinished.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, PendingJob> pendingJobs = new HashMap<Integer, PendingJob>();

	/**
	 * Returning true tells JobScheduler that the work continues asynchronously, so the job stays
	 * active until jobFinished is called.
	 */
	@Override
	public boolean onStartJob(final JobParameters jobParams) {

		DebugLog.logDebug("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobParams.getJobId());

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
        startDownload(jobParams);
    }

    public void startDownload(JobParameters jobParams) {
        final int jobId = jobParams.getJobId();
        PersistableBundle extras = jobParams.getExtras();
        double latitude = extras.getDouble("latitude");
        double longitude = extras.getDouble("longitude");
        final String clientItem = extras.getString("clientItem");

        // Only NaN is rejected here. Throwing means no PendingJob is registered and this class
        // never calls jobFinished for the job.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            throw new RuntimeException("lat or lon is wrong, lat=" + latitude + ", lon=" + longitude);
        }

        // The fixed location replaces the job's coordinates after validation, so the request uses
        // the fixed pair whatever the extras held.
        if (GeoLocationMonitor.useFixedLocation) {
            latitude = GeoLocationMonitor.fixedLatitude;
            longitude = GeoLocationMonitor.fixedLongitude;
        }
        final PendingJob pendingJob = new PendingJob();

        pendingJob.params = jobParams;

        // Registered before the task starts so that onStopJob can cancel it and finishJob can find
        // the parameters.
        pendingJobs.put(jobId, pendingJob);

        final LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest r = new ServerLocationInfoRequest(null);
        // Coordinates are narrowed from double to float for the request.
        r.setCoordinates((float)latitude, (float)longitude);
        r.setBackground(true);
        r.clientItem = clientItem;
        if (clientItem == null) {
            // A missing clientItem is only reported; the download still runs with a null
            // clientItem.
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("clientItem missing"));
        }

        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(r, locationManager);
        pendingJob.task = task;
        task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
        task.onFinishSignal.add(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((rs.lib.event.Event)e);
            }

            public void onFinish(rs.lib.event.Event e) {
                DebugLog.logDebug("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) DebugLog.logDebug("error=" + task.getError());
                // The listener detaches itself so a later finish signal on this task cannot finish
                // the job twice.
                task.onFinishSignal.remove(this);
                // A cancelled task comes from onStopJob, which already removed the pending entry,
                // so the job is left without calling finishJob.
                if (task.isCancelled()) return;
                // A failed download finishes the job at once and asks for a reschedule.
                if (task.isSuccess()) {
                    LocationInfo info = task.getInfo();
                    GeoLocationMonitor monitor = (GeoLocationMonitor)locationManager.getGeoLocationMonitor();
                    // The monitor receives the request's coordinates, after any fixed-location
                    // override and float narrowing, together with the resolved info.
                    monitor.onLocationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), info);

                    // update weather after location
                    CompositeTask compositeTask = new CompositeTask();
                    compositeTask.setName("geojob.compositeTask.weather");
                    JobsController jobController = YoHost.getInstance().getJobController();
                    // Weather is refreshed only for the home requests the job controller currently
                    // has scheduled; with neither scheduled, the composite is started with no
                    // children.
                    if (jobController.isHomeScheduled()) {
                        compositeTask.add(requestWeather("current"));
                    }
                    if (jobController.isHomeForecastScheduled()) {
                        compositeTask.add(requestWeather("forecast"));
                    }

                    // finishJob waits for the composite's finish callback, so the job stays active
                    // while the weather refreshes run.
                    compositeTask.onFinishCallback = asyncTask2 -> {
                        onWeatherFinished(task, jobId, asyncTask2);
                    };
                    compositeTask.start();
                } else {
                    finishJob(jobId, true);
                }
            }

            private void onWeatherFinished(LocationInfoDownloadTask task, int jobId, AsyncTask2 asyncTask2) {
                // The reschedule decision uses the location task's error, and this path is reached
                // only after that task succeeded; how the weather requests ended plays no part.
                boolean needsReschedule = task.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
		DebugLog.logDebug("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
		task.start();
    }

    /**
     * Updates weather because location has changed.
     * @param type current or forecast
     */
    private ManualTask requestWeather(final String type) {
        // The ManualTask stands in for the weather work inside the CompositeTask. It is started at
        // once and marked done on every exit of the callback: weather already fresh, already
        // loading, or loaded with or without error.
        final ManualTask waitTask = new ManualTask();
        waitTask.start();

        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String id = "#home";

        // The record arrives through a callback, and waitTask is returned to the caller regardless
        // of when that callback runs.
        locationManager.findBestTransientWeatherRecord(false, type, new WeatherCacheRecord.Callback() {
            @Override
            public void run(WeatherCacheRecord r) {
                if (DebugFlags.DEBUG) {
                    String s = r != null ? "updated=" + r.isUpdated() + ", location=" + r.getLocationId() : "null";
                    DebugLog.logDebug("DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + type + ", record: " + s);
                    DebugLog.logDebug("request=" + type + ", good weather record not found, instantly update weather");
                }
                // A record that is already updated makes a fresh download unnecessary.
                if (r != null && r.isUpdated()) {
                    waitTask.done();
                    return;
                }

                // instantly update weather from server
                WeatherRequest rq = YoHost.getInstance().getModel().getLocationManager().createWeatherRequest(id, type);
                rq.background = true;
                rq.clientItem = "geoJob_s";
                // A second load for the same location, request type and provider is not started,
                // and the other loader's result is not waited for.
                if (WeatherManager.geti().isLoading(id, type, rq.getProviderId())) {
                    //somebody is already loading it
                    waitTask.done();
                    return;
                }

                WeatherLoadTask t = new WeatherLoadTask(rq);
                t.setName(t.getName() + ", from DownloadGeoLocationInfoJobService");
                t.onFinishSignal.add(new rs.lib.event.EventListener() {
                    @Override
                    public void onEvent(Object e) {
                        onFinish((rs.lib.event.Event)e);
                    }

                    public void onFinish(rs.lib.event.Event e) {
                        WeatherLoadTask t = (WeatherLoadTask)((AsyncTask2)e).getTargetTask();
                        DebugLog.logDebug("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + t.getRequest());
                        if (t.getError() != null) DebugLog.logDebug("error=" + t.getError());
                        t.onFinishSignal.remove(this);
                        // Done is signalled whether or not the load failed, so a weather error
                        // never holds up or reschedules the job.
                        waitTask.done();
                    }
                });
                t.start();
            }
        });

        return waitTask;
    }

	/**
	 * Returning false asks the system not to reschedule the stopped job. The cancel stops the
	 * download, and its listener then skips finishJob.
	 */
	@Override
    public boolean onStopJob(JobParameters runtimeJobParams) {
        DebugLog.logDebug("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + runtimeJobParams.getJobId());
        int jobId = runtimeJobParams.getJobId();
        PendingJob pj = pendingJobs.remove(jobId);
        if (pj  != null && pj.task != null) {
            pj.task.cancel();
        }
    	return false;
    }	
	
	private void finishJob(int jobId, final boolean needsReschedule) {
        // Removing the entry first means a repeated call, or a call after onStopJob, only logs an
        // analytics assert and never calls jobFinished twice.
        final PendingJob item = pendingJobs.remove(jobId);
        if (item == null) {
            DebugLog.analyticsAssert2("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }

        DebugLog.logDebug("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
        // jobFinished is also deferred through postAfterWork, with the removed entry captured so
        // its parameters outlive the map removal.
        YoHost.getInstance().postAfterWork(() -> {
            return completeJob(needsReschedule, item);
        });
    }

    private Unit completeJob(boolean needsReschedule, PendingJob item) {
        DebugLog.logDebug("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needsReschedule);
        jobFinished(item.params, needsReschedule);
        return null;
    }
    /**
     * Pairs the running download with the JobParameters that jobFinished needs; task is set right
     * after the entry is stored.
     */
    private static class PendingJob {
    	public LocationInfoDownloadTask task;
    	public JobParameters params;
    }
}
