/*
 * Base for WorkManager workers that refresh the current and forecast weather of one location in
 * the background. startWork lets the subclass prepare and then returns a future. The future's
 * completer is stored only once the host has loaded; then checkWeather loads current and forecast
 * weather in sequence and completes with success or retry. A listener on the future cancels any
 * unfinished load when the future ends for any reason, then passes the future to onWorkResult. The
 * static accessors let the anonymous classes reach the private fields.
 */
package yo.notification;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;


import rs.lib.DebugLog;
import rs.lib.core.RsRunnable;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.l.task.CompositeTask;
import rs.lib.l.task.Task2;
import rs.lib.util.Utils;

import yo.host.YoHost;
import yo.host.settings.HostLoadTask;
import yo.host.worker.HandlerExecutor;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public abstract class AbstractWeatherUpdateWorker extends ListenableWorker {
   private final String logTag;
   /**
    * Set only inside the host-load callback, so it is null until the host has loaded; checkWeather
    * ends the future through it.
    */
   private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
   private Location location;
   /**
    * Holds the pending weather loads while they run; the future listener clears it after
    * cancelling an unfinished load.
    */
   private CompositeTask weatherLoadTasks;
   public static final AbstractWeatherUpdateWorker.Companion Companion = new AbstractWeatherUpdateWorker.Companion((DefaultConstructorMarker)null);

   @Override
   public ListenableFuture<ListenableWorker.Result> startWork() {
      this.prepareWork();
      Data inputData = this.getInputData();
      String reason = "Unknown";
      // Without a "reason" input, the log shows "Unknown".
      if (inputData.getString("reason") != null) {
         reason = inputData.getString("reason");
      }

      DebugLog.logDebugFormatted(this.logTag, "startWork: reason=%s", new Object[]{reason});
      // The resolver returns the host load task, which CallbackToFutureAdapter uses only as a
      // debug label for the future.
      final ListenableFuture future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver() {
         @Override
         public final Object attachCompleter(CallbackToFutureAdapter.Completer it) {
            return loadHost(it);
         }

         public final HostLoadTask loadHost(final CallbackToFutureAdapter.Completer completer) {
            // the weather check starts once the host has loaded
            return YoHost.getInstance().requestLoad(new RsRunnable() {
               @Override
               public void run() {
                  AbstractWeatherUpdateWorker.setCompleter(AbstractWeatherUpdateWorker.this, completer);
                  AbstractWeatherUpdateWorker.runCheckWeather(AbstractWeatherUpdateWorker.this);
               }
            });
         }
      });
      future.addListener(new Runnable() {
         @Override
         public final void run() {
            CompositeTask tasks = AbstractWeatherUpdateWorker.getWeatherLoadTasks(AbstractWeatherUpdateWorker.this);
            // The future can end by cancellation while loads are still running. Dispatching the
            // finish signal runs the one-shot listener from checkWeather, and its set on an
            // already completed future has no effect. The composite is then cancelled and dropped.
            if (tasks != null && !tasks.isFinished()) {
               tasks.onFinishSignal.dispatchEmpty();
               tasks.cancel();
               AbstractWeatherUpdateWorker.setWeatherLoadTasks(AbstractWeatherUpdateWorker.this, null);
            }

            AbstractWeatherUpdateWorker.this.onWorkResult(future);
         }
      }, HandlerExecutor.Companion.getInstance());
      return future;
   }

   public AbstractWeatherUpdateWorker(String myLogTag, Context appContext, WorkerParameters workerParams) {
      super(appContext, workerParams);
      this.logTag = myLogTag;
   }

   private final void checkWeather() {
      DebugLog.logSevereFormatted(this.logTag, "checkWeather", new Object[0]);
      // Only one composite load may exist per worker, so none may be held when a check begins.
      Utils.assertNull(this.weatherLoadTasks, "Ouch!");
      if (!this.isReadyToCheck()) {
         // A subclass can refuse the check by overriding isReadyToCheck; the work then ends as
         // cancelled and nothing is loaded.
         this.completer.setCancelled();
      } else {
         // The location must be set through setLocation, for example in prepareWork, before the
         // host finishes loading.
         Utils.assertNotNull(this.location, "Location null");
         Location currentLocation = this.location;
         if (currentLocation != null) {
            CurrentWeather currentWeather = currentLocation.weather.current;
            ForecastWeather forecastWeather = currentLocation.weather.forecast;
            final CompositeTask tasks = new CompositeTask();
            WeatherRequest wr = currentWeather.createRequest();
            wr.ignoreLocalCache = false;
            // Both loads are added as successive steps, so the forecast request runs after the
            // current weather one; with ignoreLocalCache false, either may be answered from the
            // local cache.
            tasks.add(new WeatherLoadTask(wr), false, Task2.SUCCESSIVE);
            wr = forecastWeather.createRequest();
            wr.ignoreLocalCache = false;
            tasks.add(new WeatherLoadTask(wr), false, Task2.SUCCESSIVE);
            this.weatherLoadTasks = tasks;
            EventListener<Event> listener = new EventListener<Event>() {
               @Override
               public final void onEvent(Event it) {
                  ListenableWorker.Result result = Result.success();
                  // Any failed load makes WorkManager retry the work later instead of reporting
                  // success.
                  if (!tasks.isSuccess()) {
                     result = Result.retry();
                  }

                  AbstractWeatherUpdateWorker.getCompleter(AbstractWeatherUpdateWorker.this).set(result);
               }
            };
            // addOnce keeps the listener from completing the future twice if the finish signal
            // fires again, as the cancellation path does.
            tasks.onFinishSignal.addOnce(listener);
            tasks.start();
         }

      }
   }

   protected abstract void prepareWork();

   protected final void setLocation(Location location) {
      this.location = location;
   }

   /**
    * Default allows every check; subclasses can override it to cancel.
    */
   protected boolean isReadyToCheck() {
      return true;
   }

   /**
    * Called on the HandlerExecutor after the future has ended, whatever the outcome, once any
    * unfinished load has been cancelled.
    */
   protected abstract void onWorkResult(ListenableFuture<ListenableWorker.Result> future);

   public static final CallbackToFutureAdapter.Completer getCompleter(AbstractWeatherUpdateWorker worker) {
      return worker.completer;
   }

   public static final void setCompleter(AbstractWeatherUpdateWorker worker, CallbackToFutureAdapter.Completer completer) {
      worker.completer = completer;
   }

   public static final void setWeatherLoadTasks(AbstractWeatherUpdateWorker worker, CompositeTask tasks) {
      worker.weatherLoadTasks = tasks;
   }

   public static final void runCheckWeather(AbstractWeatherUpdateWorker worker) {
      worker.checkWeather();
   }

   public static final CompositeTask getWeatherLoadTasks(AbstractWeatherUpdateWorker worker) {
      return worker.weatherLoadTasks;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
