/*
 * Schedules and runs the showcase update check, then decides whether to enqueue
 * CheckNewLandscapesWorker. enqueuePeriodic registers a periodic request that needs a network
 * connection, and enqueueWithDelay registers a single delayed request. Both kinds of run reach
 * startWork, which defers checkForUpdates to the callback passed to YoHost.requestLoad.
 * checkForUpdates keeps the repository's update task in the task field so that a cancelled future
 * can stop it, and onUpdateTaskFinished turns the task's outcome into retry or success. After a
 * success, scheduleNewLandscapesCheck reads the pending-notification flag and the next-check time
 * that CheckNewLandscapesWorker writes.
 */
package yo.host.worker;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.util3.DebugFlags;
import rs.lib.event.Event;
import rs.lib.l.task.Task2;
import rs.lib.time.DateUtil;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {
    private Task2 task;
    private Handler handler = SystemContext.getInstance().getMainHandler();

    public static void enqueueWithDelay(long delayMs, Context context) {
        WorkManager wm = WorkManager.getInstance(context);
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class)
                        .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                        .build();
        // REPLACE cancels any request still waiting under showcase_delayed, so repeated calls
        // restart the delay from the latest call instead of stacking runs.
        wm.beginUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, workRequest).enqueue();
    }

    public static void enqueuePeriodic(Context context) {
        DebugLog.logDebugTagged("CheckShowcaseVersionWorker", "enqueue");
        // In debug mode the period is 60 minutes; otherwise it is 25 hours.
        long interval = DebugFlags.isDebugMode ? 60 : 25;
        TimeUnit timeUnit = DebugFlags.isDebugMode ? TimeUnit.MINUTES : TimeUnit.HOURS;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, interval, timeUnit)
                        .addTag("showcase")
                        .setConstraints(constraints)
                        .build();
        WorkManager wm = WorkManager.getInstance(context);
        // KEEP leaves an already registered periodic request and its schedule untouched, so
        // calling this again does not reset the period.
        wm.enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    public CheckShowcaseVersionWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DebugLog.logDebugTagged("CheckShowcaseVersionWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(this::scheduleWork);
        // Cancellation is the only outcome handled here. The listener runs through
        // HandlerExecutor, which must be initialized first.
        future.addListener(() -> this.onFutureCompleted(future), HandlerExecutor.Companion.getInstance());
        return future;
    }

    /**
     * Called by CallbackToFutureAdapter.
     */
    private Object scheduleWork(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        // The returned object only labels the future. The completer is completed later by
        // checkForUpdates or onUpdateTaskFinished.
        YoHost.getInstance().requestLoad(() -> {
            this.runCheck(completer);
        });
        return this;
    }

    private void runCheck(CallbackToFutureAdapter.Completer<ListenableWorker.Result> compl) {
        checkForUpdates(compl);
    }

    private void onFutureCompleted(ListenableFuture future) {
        if (future.isCancelled()) {
            onWorkerCancel();
        }
    }

    /**
     * Called after the future was cancelled. Stops the pending task.
     */
    private void onWorkerCancel() {
        DebugLog.logDebugTagged("CheckShowcaseVersionWorker", "onWorkerCancel");
        Task2 task = this.task;
        if (task == null) return;
        task.cancel();
        this.task = null;
    }

    private void checkForUpdates(CallbackToFutureAdapter.Completer<Result> completer) {
        DebugLog.logDebugTagged("CheckShowcaseVersionWorker", "checkForUpdates: ...");
        // If a task is already held, the work reports success without starting another.
        Utils.assertTrue(task == null, "Task is already running");
        if (task != null) {
            completer.set(Result.success());
            return;
        }
        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }

        if (!LandscapeShowcaseRepository.sIsEnabled) {
            completer.set(Result.success());
            return;
        }
        // The repository may hand back a task that is already running, so it is started only when
        // it is not. The finish listener is attached first, so the task's end is seen in either
        // case.
        task = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
        task.onFinishSignal.add(event -> onUpdateTaskFinished(completer, event));
        if (!task.isRunning()) {
            task.start();
        }
    }

    private void onUpdateTaskFinished(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer, Event e) {
        Utils.assertNotNull(task, "task is null");
        Task2 task = this.task;
        if (task == null) return;
        // The field is cleared before the outcome is examined, so a cancellation arriving
        // afterwards finds no task to cancel. A cancelled task sets no result on the completer.
        this.task = null;
        if (task.isCancelled()) return;
        boolean ok = task.getError() == null;
        DebugLog.logDebugFormatted("CheckShowcaseVersionWorker", "doCheckForUpdates: finished ok=%b", ok);
        if (!ok) {
            // Any task error asks WorkManager to retry this work later under its backoff policy.
            completer.set(Result.retry());
            return;
        }
        // The follow-up check is considered only after a successful update.
        scheduleNewLandscapesCheck();
        completer.set(Result.success());
    }

    private void scheduleNewLandscapesCheck() {
        if (!LandscapeShowcaseRepository.sIsEnabled) return;

        boolean isNotificationPending = GeneralOptions.getBooleanOption("new_landscapes_notification_pending", false);
        // While a notification from an earlier check is still pending, no new check is enqueued.
        if (isNotificationPending) return;

        long now = DateUtil.currentTime();
        long checkGmt = GeneralOptions.getLongOptionValue("new_landscapes_check_gmt", 0);
        // A stored value of 0 means no check time exists yet, so the first time is set one
        // filesPurgePeriodMs ahead. With a positive period and a normal install, that first pass
        // only records the time and does not enqueue.
        if (checkGmt == 0) {
            checkGmt = now + GeneralOptions.filesPurgePeriodMs;
            GeneralOptions.putLongOptionValue("new_landscapes_check_gmt", checkGmt);
        }
        // in debug mode and for installs before version 644 skip the checkGmt wait
        boolean ignoreCheckGmt = DebugFlags.isDebugMode || GeneralOptions.getInstallVersionCode() < 644;
        long when = ignoreCheckGmt ? now : checkGmt;
        // Example: with checkGmt at T and now at T minus one hour, mayRun is false and nothing is
        // enqueued. Once now reaches T, CheckNewLandscapesWorker is enqueued and, when it
        // finishes, moves the stored time forward again. When ignoreCheckGmt is true, when equals
        // now and mayRun is always true.
        boolean mayRun = now >= when;
        if (mayRun) {
            CheckNewLandscapesWorker.enqueue(getApplicationContext());
        }
    }
}
