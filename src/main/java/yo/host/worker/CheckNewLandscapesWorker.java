/*
 * Runs a one-off background check that decides whether the landscape showcase holds groups or
 * landscapes that are new and not yet notified. startWork wraps the check in a future, and
 * scheduleWork defers the start to the callback passed to YoHost.requestLoad. startCheck then runs
 * reportResult inside a ResultTask, and reportResult completes the future. Each run logs its
 * outcome as an analytics event, and when something is new it saves a pending-notification flag in
 * GeneralOptions. Each finished run also pushes the stored next-check time forward, and
 * CheckShowcaseVersionWorker reads that time before enqueueing this worker again.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.event.Event;
import rs.lib.l.task.Task2;
import rs.lib.task.ResultTask;
import rs.lib.time.DateUtil;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class CheckNewLandscapesWorker extends ListenableWorker {
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    private Task2 task;

    public static void enqueue(Context context) {
        DebugLog.logDebugTagged("CheckNewLandscapesWorker", "enqueue");
        WorkManager wm = WorkManager.getInstance(context);
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
        // The request is unique work named show_whats_new with KEEP, so while an earlier request
        // under that name is still queued or running, this new request is dropped.
        wm.beginUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, workRequest).enqueue();
    }

    public CheckNewLandscapesWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DebugLog.logDebugTagged("CheckNewLandscapesWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(this::scheduleWork);
        // The listener only acts on cancellation. It runs through HandlerExecutor, and fetching
        // that executor throws an Error if HandlerExecutor.Companion.init has not been called.
        future.addListener(() -> this.onFutureCompleted(future), HandlerExecutor.Companion.getInstance());
        return future;
    }

    /**
     * Called by CallbackToFutureAdapter.
     */
    private Object scheduleWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // The returned object only labels the future for debugging. The completer is handed on,
        // not completed here, so the future stays pending until startCheck or reportResult sets
        // it.
        YoHost.getInstance().requestLoad(() -> {
            this.startCheck(completer);
        });
        return this;
    }

    private void startCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // When the showcase is disabled, the work succeeds at once and no task is created, so a
        // later cancellation finds nothing to stop.
        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }
        // The completer is kept in a field because reportResult, which runs inside the task,
        // completes the future through it.
        this.completer = completer;
        task = new ResultTask() {
            @Override
            protected void doRun() {
                CheckNewLandscapesWorker.this.reportResult();
            }
        };
        // Clearing the reference when the task finishes means a later cancellation of the future
        // does not cancel a task that has already ended.
        task.onFinishSignal.add(event -> this.onTaskFinished(event));
        task.start();
    }

    private void onTaskFinished(Event event) {
        task = null;
    }

    private void onFutureCompleted(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel(future);
        }
    }

    private void onWorkerCancel(ListenableFuture<Result> future) {
        DebugLog.logDebugTagged("CheckNewLandscapesWorker", "onWorkerCancel");
        Task2 task = this.task;
        if (task == null) return;
        task.cancel();
        this.task = null;
    }

    /**
     * Assuming we are on the task thread;
     */
    public void reportResult() {
        boolean hasNew = hasNewLandscapes();
        Bundle bundle = new Bundle();
        bundle.putBoolean("have_new", hasNew);
        // The analytics event is logged on every run, with have_new carrying the result.
        SystemContext.getInstance().firebaseAnalytics.logEvent("new_landscapes_check", bundle);
        if (hasNew) {
            // While this flag is true, CheckShowcaseVersionWorker.scheduleNewLandscapesCheck stops
            // enqueueing further checks.
            GeneralOptions.putBooleanOption("new_landscapes_notification_pending", true);
            SystemContext.getInstance().firebaseAnalytics.logEvent("new_landscapes_notif_pending", null);
        }
        // The next-check time is stored whether or not anything was new. For example, a run at
        // time T blocks normal enqueueing by CheckShowcaseVersionWorker until the current time
        // reaches T plus filesPurgePeriodMs.
        GeneralOptions.putLongOptionValue("new_landscapes_check_gmt", DateUtil.currentTime() + GeneralOptions.filesPurgePeriodMs);
        completer.set(Result.success());
        DebugLog.logDebugTagged("CheckNewLandscapesWorker", "finished");
    }

    private boolean hasNewLandscapes() {
        long t = System.currentTimeMillis();
        Showcase showcase = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
        // Without a cached showcase the check cannot decide, so the problem is reported through
        // logCrash and the run counts as finding nothing new.
        if (showcase == null) {
            DebugLog.logCrash(new IllegalStateException("Showcase cache is empty"));
            return false;
        }
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        boolean hasNew = false;
        for (int i = 0; i < showcase.groups.size(); i++) {
            GroupEntity groupEntity = showcase.groups.get(i);
            // A group that is new and not notified settles the answer without looking at its
            // landscapes.
            if (groupEntity.localInfo.isNew && !groupEntity.localInfo.isNotified) {
                hasNew = true;
                break;
            }
            for (int k = 0; k < groupEntity.serverInfo.landscapes.size(); k++) {
                // Each landscape id is turned into its photo landscape URL to look up its
                // LandscapeInfo, and ids with no entry in the collection are skipped. For example,
                // if the first group is not new but its landscape with id 12 has info that is new
                // and not notified, the inner loop breaks here.
                LandscapeInfo landscapeInfo = landscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(groupEntity.serverInfo.landscapes.get(k).id)));
                if (landscapeInfo != null && landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                    hasNew = true;
                    break;
                }
            }
            // The inner break only leaves the landscape loop, so this second break is needed to
            // stop scanning the remaining groups.
            if (hasNew) break;
        }
        DebugLog.logDebugFormatted("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - t);
        return hasNew;
    }
}
