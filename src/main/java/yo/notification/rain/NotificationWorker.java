/*
 * WorkManager worker that runs the rain check. startWork logs, shows a toast when debug flags are
 * on, and returns a future whose resolver calls the rain notifier's checkForRain synchronously.
 * After reporting success, it clears the notifier's running flag, which WeatherUpdateWorker set
 * when its refresh started.
 */
package yo.notification.rain;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;

import yo.host.YoHost;

public final class NotificationWorker extends ListenableWorker {
   public static final NotificationWorker.Companion Companion = new NotificationWorker.Companion();
   private final RainNotificationController rainController;


   public NotificationWorker(Context appContext, WorkerParameters workerParams) {
      super(appContext, workerParams);
      YoHost host = YoHost.getInstance();
      this.rainController = host.getRainNotifier();
   }

   @Override
   public ListenableFuture<ListenableWorker.Result> startWork() {
      DebugLog.logDebugTagged("RainCheckWorker", "startWork");
      if(DebugFlags.enabled) {
         Toast.makeText(this.getApplicationContext(), "Rain check ...", Toast.LENGTH_LONG).show();
      }

      // getFuture calls the resolver immediately, so the rain check has already run and the future
      // is complete when it is returned.
      return CallbackToFutureAdapter.getFuture(new RainCheckResolver());
   }

   /**
    * Has no members; only the static Companion field refers to it.
    */
   public static final class Companion {
      private Companion() {
      }

   }

   // Runs the rain check and completes the future right away.
   private final class RainCheckResolver implements CallbackToFutureAdapter.Resolver<ListenableWorker.Result> {
      @Override
      public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
         return this.resolve(completer);
      }

      public final NotificationWorker resolve(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
         NotificationWorker.this.rainController.checkForRain();
         completer.set(ListenableWorker.Result.success());
         // Cleared only after success is reported, which closes the running state opened in
         // WeatherUpdateWorker.prepareWork.
         NotificationWorker.this.rainController.setRunning(false);
         return NotificationWorker.this;
      }
   }
}
