/*
 * Weather-refresh worker for rain notifications. prepareWork marks the rain notifier as running
 * and uses its location. isReadyToCheck gates the refresh on a due check, silence hours and a
 * remote config switch. onWorkResult turns the outcome back into the running flag and a fallback
 * automatic check. NotificationWorker shares that flag, and cancelWork stops the unique work named
 * rain_check.
 */
package yo.notification.rain;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.DebugLog;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.options.NotificationPrefs;
import yo.host.remoteconfig.RemoteConfigController;
import yo.notification.AbstractWeatherUpdateWorker;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
   public static final WeatherUpdateWorker.Companion Companion = new WeatherUpdateWorker.Companion();
   private final RainNotificationController rainController;
   private RemoteConfigController remoteConfig;


   public WeatherUpdateWorker(Context appContext, WorkerParameters workerParams) {
      super("RainCheckWeatherUpdateWorker", appContext, workerParams);
      YoHost host = YoHost.getInstance();
      this.rainController = host.getRainNotifier();
      this.remoteConfig = YoHost.getInstance().getRemoteConfigController();
   }

   @Override
   protected void prepareWork() {
      DebugLog.logDebugFormatted("RainCheckWeatherUpdateWorker", "doOnStartWork", new Object[0]);
      // Set before the refresh so the notifier knows a check is in progress; onWorkResult or
      // NotificationWorker clears it again.
      this.rainController.setRunning(true);
      this.setLocation(this.rainController.getLocation());
   }

   @Override
   protected void onWorkResult(ListenableFuture<ListenableWorker.Result> future) {
      try {
         boolean cancelled = future.isCancelled();
         ListenableWorker.Result result = cancelled?null:future.get();
         String tag = "RainCheckWeatherUpdateWorker";
         StringBuilder message = new StringBuilder();
         message.append("onFinished: cancelled=");
         message.append(cancelled);
         message.append(", result=");
         message.append(result);
         DebugLog.logDebugTagged(tag, message.toString());
         // The flag stays true only for a retry, because the work will run again; success, failure
         // and cancellation all clear it.
         boolean isRetry = Intrinsics.areEqual(result, ListenableWorker.Result.retry());
         this.rainController.setRunning(isRetry);
         if(Intrinsics.areEqual(result, ListenableWorker.Result.retry())) {
            return;
         }

         if(result != null) {
            if(!Intrinsics.areEqual(result, ListenableWorker.Result.failure())) {
               return;
            }

            // Only a failure gets here and asks the notifier to keep an automatic check scheduled;
            // success returns earlier, and a cancelled future has a null result and does nothing
            // more.
            this.rainController.ensureAutomaticCheck();
         }
      } catch (Throwable thrown) {
         // Checked exceptions from future.get(), such as InterruptedException or
         // ExecutionException, pass through sneakyThrow without being declared.
         throw sneakyThrow(thrown);
      }

   }

   @Override
   protected boolean isReadyToCheck() {
      return this.checkWeather();
   }

   private final boolean checkWeather() {
      boolean enabled = NotificationPrefs.isRainEnabled();
      // Rain notifications are expected to be enabled whenever this runs; if they are not, the
      // enabled test below also returns false.
      Utils.assertTrue(enabled, "Ouch!");
      boolean isTimeForCheck = false;
      if(this.rainController.isCheckDue() || this.rainController.isActive()) {
         isTimeForCheck = true;
      }

      if(enabled && isTimeForCheck) {
         // Even when a check is due, silence hours and then the remote config switch can each stop
         // the weather request.
         boolean isSilenceTime = this.rainController.isSilenceHours();
         String tag;
         StringBuilder message;
         if(isSilenceTime) {
            tag = "RainCheckWeatherUpdateWorker";
            message = new StringBuilder();
            message.append("checkWeather: isSilenceTime=");
            message.append(isSilenceTime);
            message.append(". Cancelling ...");
            DebugLog.logDebugTagged(tag, message.toString());
            return false;
         } else if(!this.remoteConfig.getConfigBoolean("rain_notification_checks_weather")) {
            tag = "RainCheckWeatherUpdateWorker";
            message = new StringBuilder();
            message.append("checkWeather: weatherRequestsAllowed=");
            message.append(false);
            message.append(". Cancelling ...");
            DebugLog.logDebugTagged(tag, message.toString());
            return false;
         } else {
            return true;
         }
      } else {
         String tag = "RainCheckWeatherUpdateWorker";
         StringBuilder base = new StringBuilder();
         base.append("checkWeather: enabled=");
         base.append(enabled);
         base.append(", isTimeForCheck=");
         base.append(isTimeForCheck);
         base.append(". Cancelling ...");
         DebugLog.logDebugTagged(tag, base.toString());
         return false;
      }
   }

   public static final void cancelWork(Context context) {
      Companion.cancelWork(context);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is inferred as an unchecked type at the call site, so the cast is not checked and the
      // original Throwable is thrown unchanged.
      throw (T) thrown;
   }

   public static final class Companion {
      private Companion() {
      }

      public final void cancelWork(Context context) {
         DebugLog.logDebugTagged("RainCheckWeatherUpdateWorker", "cancel");
         WorkManager workManager = WorkManager.getInstance(context);
         // Cancels by unique work name, so any queued or running rain_check work stops.
         workManager.cancelUniqueWork("rain_check");
      }
   }
}
