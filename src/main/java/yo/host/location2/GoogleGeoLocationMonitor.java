/*
 * Supplies device locations through the fused location provider of Google Play services.
 * Continuous updates go through a LocationCallback, which forwards the result's last location to
 * updateLocation. Any failure to start updates is posted as a "Permission required" status.
 * One-off requests, made by newRequest, read the provider's last known location. updatesRunning
 * tracks whether updates are registered. start and stop throw on the wrong state, so
 * onStopMonitoring and onHighAccuracyChanged check it first. Interval, displacement and priority
 * come from createLocationRequest.
 */
package yo.host.location2;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import rs.lib.DebugLog;
import rs.lib.LibException;
import rs.lib.calendar.Strings;
import rs.lib.location.LocationMonitor;
import rs.lib.location.LocationRequest2;
import rs.lib.time.DateUtil;

public final class GoogleGeoLocationMonitor extends LocationMonitor {
  private final Context context;
  private final FusedLocationProviderClient fusedClient;
  private final LocationCallback locationCallback;
  private Task<Void> locationUpdatesTask;
  private boolean updatesRunning;
  private final OnFailureListener failureListener;

  public GoogleGeoLocationMonitor(Context myContext) {
    this.context = myContext;
    this.fusedClient = LocationServices.getFusedLocationProviderClient(this.context);
    this.locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        List<Location> locations = locationResult.getLocations();
        if (LocationMonitor.debugEnabled) {
          DebugLog.logDebug("Locations fix available, size=" + locations.size());
        }
        int size = locations.size();
        for (int i = 0; i < size; i++) {
          Location location = locations.get(i);
          if (LocationMonitor.debugEnabled) {
            DebugLog.logDebug("location, " + location.getLatitude() + ", " + location.getLongitude()
                + ", accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider()
                + ", time=" + DateUtil.formatDate(location.getTime()));
          }
        }
        // Only the newest location in the batch is passed on. The loop above just logs each one.
        Location lastLocation = locationResult.getLastLocation();
        if (LocationMonitor.debugEnabled) {
          DebugLog.logDebug("GeoLocationManager.onLocationChanged()");
          StringBuilder builder = new StringBuilder().append("bestLocation: ")
              .append(lastLocation == null ? "null"
                  : lastLocation.getLatitude() + ", " + lastLocation.getLongitude()
                  + ", accuracy=" + lastLocation.getAccuracy()).append(", time=");
          DebugLog.logDebug(builder.append(new Date(lastLocation.getTime())).toString());
        }
        if (lastLocation == null) {
          return;
        }
        GoogleGeoLocationMonitor.this.updateLocation(lastLocation);
      }
    };
    this.failureListener = new OnFailureListener() {
      @Override
      public final void onFailure(Exception e) {
        if (e instanceof ApiException) {
          DebugLog.logSevereTagged("onFailureLocationUpdates, ApiException", ((ApiException) e).getStatusMessage());
        } else {
          DebugLog.logSevereTagged("onFailureLocationUpdates", e.getMessage());
        }
        // Every failure, API or otherwise, is reported as the same permission error. The real
        // cause goes only to the log.
        LibException error = new LibException("error", Strings.get("Permission required"));
        GoogleGeoLocationMonitor.this.postStatus(error);
      }
    };
  }

  @Override
  protected LocationRequest2 newRequest() {

    // Each request is one-shot and reads the provider's last known location. Nothing is returned
    // if the request was cancelled before it started, or if the provider gives no task.
    return new LocationRequest2(){

      @Override
      protected void doStart() {
        if (isCancelled()) {
          return;
        }
        Task<Location> task = fusedClient.getLastLocation();
        if (task == null) {
          return;
        }
        task.addOnCompleteListener(new OnCompleteListener<Location>(){

          @Override
          public final void onComplete(Task<Location> task) {
            if (!task.isSuccessful()) {
              errorFinish(new LibException("error", Strings.get("Error")));
              return;
            }
            // A successful task can still hold a null location when the provider has no last known
            // fix. That null is passed to setLocation as is.
            setLocation(task.getResult());
            done();
          }
        });
      }

    };
  }

  @Override
  protected void onStartMonitoring() {
    startLocationUpdates(createLocationRequest());
  }

  @Override
  protected void onStopMonitoring() {
    if (this.updatesRunning) {
      stopLocationUpdates();
    }
  }

  @Override
  protected void onHighAccuracyChanged() {
    if (this.updatesRunning) {
      // A change in accuracy requirements only matters while updates run. Restarting applies the
      // newly built request.
      restartLocationUpdates();
    }
  }

  @Override
  protected void prepare() {
  }

  private final void startLocationUpdates(LocationRequest request) {
    if (this.updatesRunning) {
      // The flag is set before the request is made, so a start that later fails still counts as
      // running until stopLocationUpdates is called.
      throw new IllegalStateException("location updates already running");
    }
    this.updatesRunning = true;
    this.locationUpdatesTask = fusedClient.requestLocationUpdates(request, this.locationCallback, null);
    Task<Void> task = this.locationUpdatesTask;
    if (task != null) {
      task.addOnFailureListener(this.failureListener);
    }
  }

  private final void stopLocationUpdates() {
    if (!this.updatesRunning) {
      throw new IllegalStateException("location updates are not running");
    }
    this.updatesRunning = false;
    // The callback is removed only if a task was stored when updates started.
    if (this.locationUpdatesTask != null) {
      this.fusedClient.removeLocationUpdates(this.locationCallback);
      this.locationUpdatesTask = null;
    }
  }

  private final void restartLocationUpdates() {
    if (this.updatesRunning) {
      this.stopLocationUpdates();
    }
    this.startLocationUpdates(this.createLocationRequest());
  }

  private final LocationRequest createLocationRequest() {
    LocationRequest request = new LocationRequest();
    float fFineInterval = 0.0f;
    long fastestInterval = 0;
    long interval = 0;
    int priority = 0;

    // Fast updates mean no interval or distance limit at high-accuracy priority (100). The fastest
    // interval stays 0.
    if (LocationMonitor.fastUpdates) {
      fFineInterval = 0.0F;
      interval = 0L;
      priority = 100;
    } else if (hasHighAccuracyRequests()) {
      fFineInterval = 100.0F;
      interval = 60000L;
      fastestInterval = 30000L;
      priority = 100;
    } else {
      fFineInterval = 1000.0F;
      interval = 300000L;
      fastestInterval = 120000L;
      priority = 102;
    }
    request.setPriority(priority);
    if (LocationMonitor.debugEnabled) {
      DebugLog.logDebug("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + interval + ", minDistanceMeters=" + fFineInterval + ", priority=" + priority);
    }
    request.setInterval(interval);
    request.setFastestInterval(fastestInterval);
    request.setSmallestDisplacement(fFineInterval);

    return request;
  }
}
