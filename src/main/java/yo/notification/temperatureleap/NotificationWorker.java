/*
 * WorkManager worker that runs the temperature leap check. startWork builds a future through
 * CallbackToFutureAdapter: the resolver queues a runnable with the host's requestLoad, and that
 * runnable stores the completer in the shared field, may show a debug toast, then calls
 * finishWork. finishWork runs the notifier's performTemperatureLeapCheck and only afterwards
 * completes the future with success, so the work counts as running until the check returns. A
 * listener on the handler executor logs the outcome once the future is done.
 */
package yo.notification.temperatureleap;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.Intrinsics;
import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.core.RsRunnable;
import yo.host.YoHost;
import yo.host.worker.HandlerExecutor;

public final class NotificationWorker extends ListenableWorker {
    /**
     * Set inside the queued runnable just before finishWork reads it; finishWork throws if it is
     * still null.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        Intrinsics.checkParameterIsNotNull(appContext, "appContext");
        Intrinsics.checkParameterIsNotNull(workerParams, "workerParams");
    }

    @Override // androidx.work.ListenableWorker
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DebugLog.logDebugTagged("temperatureleap.NotificationWorker", "startWork");
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
            @Override
            public Object attachCompleter(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                Intrinsics.checkParameterIsNotNull(completer, "completer");
                // The value returned by requestLoad is what attachCompleter hands back, which the
                // adapter uses only as a label in the future's toString.
                return YoHost.getInstance().requestLoad(new RsRunnable() {
                    @Override
                    public void run() {
                        Intrinsics.checkExpressionValueIsNotNull(completer, "completer");
                        NotificationWorker.this.completer = completer;
                        if (DebugFlags.debugToasts) {
                            Toast.makeText(NotificationWorker.this.getApplicationContext(), "Tomorrow temperature check ...", Toast.LENGTH_LONG).show();
                        }
                        NotificationWorker.this.finishWork();
                    }
                });
            }
        });
        Intrinsics.checkExpressionValueIsNotNull(future, "CallbackToFutureAdapter.…\n            })\n        }");
        // The listener fires once the future is done, whether completed or cancelled, and only
        // logs.
        future.addListener(new NotificationWorkDoneListener(future), HandlerExecutor.Companion.getInstance());
        return future;
    }

    private final void finishWork() {
        YoHost yoHost = YoHost.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(yoHost, "Host.geti()");
        yoHost.getTemperatureLeapNotifier().performTemperatureLeapCheck();
        CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer = this.completer;
        if (completer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myCompleter");
        }
        // Success is set only after performTemperatureLeapCheck has returned without throwing.
        completer.set(ListenableWorker.Result.success());
    }

    /**
     * Logs how the work ended, on the handler executor.
     */
    private static final class NotificationWorkDoneListener implements Runnable {
        private final ListenableFuture<ListenableWorker.Result> future;

        NotificationWorkDoneListener(ListenableFuture<ListenableWorker.Result> future) {
            this.future = future;
        }

        @Override
        public void run() {
            // Only cancellation is read, so a completed run always logs cancelled=false.
            DebugLog.logDebugTagged("temperatureleap.NotificationWorker", "work done, cancelled=" + future.isCancelled());
        }
    }
}
