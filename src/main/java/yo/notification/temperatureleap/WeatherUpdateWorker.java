/*
 * Weather update worker for the temperature leap check, overriding hooks of
 * AbstractWeatherUpdateWorker. It takes the notifier from the host at construction, hands the
 * notifier's location to the base in prepareWork, and asks the notifier whether a check is
 * allowed. When the work ends, a result that is neither retry nor success, including a cancelled
 * run, makes the notifier schedule its next check.
 */
package yo.notification.temperatureleap;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.DebugLog;
import yo.host.YoHost;
import yo.notification.AbstractWeatherUpdateWorker;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
    public static final Companion Companion = new Companion(null);
    private static String logTag = "TemperatureLeapCheckWeatherUpdateWorker";
    private final TemperatureLeapNotifier updater;

    public WeatherUpdateWorker(Context context, WorkerParameters workerParameters) {
        super("TemperatureLeapCheckWeatherUpdateWorker", context, workerParameters);
        Intrinsics.checkParameterIsNotNull(context, "appContext");
        Intrinsics.checkParameterIsNotNull(workerParameters, "workerParams");
        YoHost yoHost = YoHost.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(yoHost, "Host.geti()");
        this.updater = yoHost.getTemperatureLeapNotifier();
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected void prepareWork() {
        DebugLog.logDebugFormatted(logTag, "doOnStartWork", new Object[0]);
        setLocation(this.updater.getLocation());
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected void onWorkResult(ListenableFuture<ListenableWorker.Result> future) {
        Intrinsics.checkParameterIsNotNull(future, "future");
        boolean isCancelled = future.isCancelled();
        ListenableWorker.Result result;
        // A cancelled future is not read, so result stays null, which matches neither retry nor
        // success below.
        try {
            result = isCancelled ? null : future.get();
        } catch (Exception e) {
            // Checked exceptions pass on unchanged, as in Kotlin.
            throw WeatherUpdateWorker.<RuntimeException>sneakyThrow(e);
        }
        DebugLog.logDebugTagged(logTag, "onFinished: cancelled=" + isCancelled + ", result=" + result);
        // Example: null from a cancelled run or Result.failure() reaches scheduleNextCheck;
        // Result.retry() and Result.success() do not.
        if (!Intrinsics.areEqual(result, ListenableWorker.Result.retry())) {
            if (!Intrinsics.areEqual(result, ListenableWorker.Result.success())) {
                this.updater.scheduleNextCheck();
            }
        }
    }

    @Override // yo.notification.AbstractWeatherUpdateWorker
    protected boolean isReadyToCheck() {
        return this.updater.isCheckAllowed();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
