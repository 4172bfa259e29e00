/*
 * Runs a scheduled background job that downloads location info for a resolved location id taken
 * from the job extras. onStartJob defers startDownload through YoHost.postAfterWork. startDownload
 * stores the task and parameters in pendingJobs. The task's finish listener calls finishJob, which
 * removes the entry and, once more through postAfterWork, calls jobFinished, asking for a
 * reschedule if the download failed. onStopJob removes the entry and cancels the task, and the
 * cancelled listener returns before finishJob.
 */
package yo.host.job;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import kotlin.Unit;

import java.util.HashMap;

import rs.lib.DebugLog;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class DownloadLocationInfoJobService extends JobService {
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, PendingJob> pendingJobs = new HashMap<Integer, PendingJob>();

	/**
	 * Returning true keeps the job active until jobFinished is called from completeJob.
	 */
	@Override
	public boolean onStartJob(final JobParameters jobParams) {
		DebugLog.logDebug("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobParams.getJobId());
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
        String resolvedId = extras.getString("resolvedId");
        final String clientItem = extras.getString("clientItem");
        final PendingJob pj = new PendingJob();

        pj.params = jobParams;

        // Stored before the task exists so onStopJob can find the job; pj.task stays null until
        // the task is created below.
        pendingJobs.put(jobId, pj);

        if (clientItem == null) {
            com.crashlytics.android.Crashlytics.logException(new IllegalStateException("clientItem missing"));
        }
        final LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest rq = new ServerLocationInfoRequest(resolvedId);
        rq.background = true;
        // The "_s" suffix is appended even when clientItem is null, giving "null_s".
        rq.clientItem = clientItem + "_s";
        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(rq, locationManager);
        pj.task = task;
        task.setName(task.getName() + ", from DownloadLocationInfoJobService");
        task.onFinishSignal.add(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(Object e) {
                onFinish((rs.lib.event.Event)e);
            }

            public void onFinish(rs.lib.event.Event e) {
                DebugLog.logDebug("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) DebugLog.logDebug("error=" + task.getError());
                // Detaching keeps a second finish signal from reaching finishJob.
                task.onFinishSignal.remove(this);
                if (task.isCancelled()) return;
                // An error maps to a reschedule request; success finishes the job for good.
                boolean needsReschedule = task.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
		DebugLog.logDebug("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
		task.start();
    }

	/**
	 * Returning false means the system does not reschedule the stopped job.
	 */
	@Override
    public boolean onStopJob(JobParameters runtimeJobParams) {
        DebugLog.logDebug("DownloadLocationInfoJobService.onStopJob(), jobId=" + runtimeJobParams.getJobId());
        int jobId = runtimeJobParams.getJobId();
        PendingJob pj = pendingJobs.remove(jobId);
        if (pj  != null && pj.task != null) {
            pj.task.cancel();
        }
    	return false;
    }	
	
	private void finishJob(int jobId, final boolean needsReschedule) {
        // A missing entry means the job was stopped or already finished, so only an analytics
        // assert is logged.
        final PendingJob item = pendingJobs.remove(jobId);
        if (item == null) {
            DebugLog.analyticsAssert2("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }

        DebugLog.logDebug("DownloadLocationInfoJobService, Waiting for Host to finish work");
        YoHost.getInstance().postAfterWork(() -> {
            return completeJob(item, needsReschedule);
        });
    }

    private Unit completeJob(PendingJob item, boolean needsReschedule) {
        DebugLog.logDebug("DownloadLocationInfoJobService, Host.onWorkFinished()");
        jobFinished(item.params, needsReschedule);
        return null;
    }
    private static class PendingJob {
    	public LocationInfoDownloadTask task;
    	public JobParameters params;
    }
}
