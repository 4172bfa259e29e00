/*
 * AndroidLocationMonitor feeds LocationMonitor from Android's LocationManager. Requests made by
 * newRequest read only cached last-known fixes from the passive and network providers, plus GPS
 * when high accuracy is requested, and finish at once. Continuous monitoring registers
 * locationListener with the same providers, using a shorter interval when high accuracy is wanted.
 * Both paths filter fixes through isBetterLocation, and updatesRunning pairs start with stop so a
 * change in accuracy demand can restart updates.
 */
package rs.lib.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import com.crashlytics.android.Crashlytics
import rs.lib.LibException
import rs.lib.calendar.Strings
import rs.lib.time.DateUtil
import rs.lib.util3.Logger
import java.util.ArrayList

class AndroidLocationMonitor(myContext: Context) : LocationMonitor() {
	val context: Context = myContext
	private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
	/**
	 * True between a successful start and the matching stop; start throws if it is already true
	 * and stop throws if it is false.
	 */
	private var updatesRunning = false
	private val locationListener = object : LocationListener {
		override fun onLocationChanged(location: Location) {
			if (location == null) {
				return
			}
			Logger.debug("onLocationChanged() (" + location.latitude + ", " + location.longitude + ", acc=" + location.accuracy + ", provider=" + location.provider + ", time=" + DateUtil.toDateString(location.time) + ")")
			// Compares against lastLocation2, the best fix held so far, so only improvements reach
			// updateLocation.
			if (!isBetterLocation(location, lastLocation2)) {
				Logger.debug("NOT better location")
				return
			}
			updateLocation(location)
		}

		override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
			Logger.debug("PureAndroidLocationMonitor.onStatusChanged(), provider=" + provider + ", status=" + status)
		}

		override fun onProviderEnabled(provider: String) {

		}

		override fun onProviderDisabled(provider: String) {

		}

	}

	protected override fun prepare() {
		// nothing to do
	}


	override fun newRequest(): LocationRequest2 {

		return object : LocationRequest2() {
			/**
			 * Without fine-location permission on Android M and later, the request ends with an
			 * error and reads no provider.
			 */
			protected override fun doStart() {
				/*
                requires permission on Android M. For SDK < M declared in manifest is enough
             */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this@AndroidLocationMonitor.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					errorFinish(LibException("error", Strings.get("Permission required")))
					return
				}
				// Order matters only in that later providers must beat the fix kept so far,
				// compared against this request's current location.
				val providers = ArrayList<String>()
				providers.clear()
				providers.add(LocationManager.PASSIVE_PROVIDER)
				providers.add(LocationManager.NETWORK_PROVIDER)
				if (this@AndroidLocationMonitor.hasHighAccuracyRequests()) {
					providers.add(LocationManager.GPS_PROVIDER)
				}

				// Each provider's cached fix replaces the one kept so far only when
				// isBetterLocation prefers it; a provider without a fix changes nothing.
				for (provider in providers) {
					var location = locationManager.getLastKnownLocation(provider)
					if (location != null && !this@AndroidLocationMonitor.isBetterLocation(location, this.location)) {
						location = null
					}
					if (location != null) setLocation(location)
				}
				// The request completes right after reading cached fixes; it never waits for a new
				// fix, so it may finish with no location set.
				this.done()
			}
		}
	}

	protected override fun onStartMonitoring() {
		startLocationUpdates2()
	}

	protected override fun onStopMonitoring() {
		// The guard keeps stop from throwing when start returned early, for example on missing
		// permission.
		if (updatesRunning) {
			stopLocationUpdates2()
		}
	}

	private fun startLocationUpdates2() {
		/*
                requires permission on Android M. For SDK < M declared in manifest is enough
             */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			val error = LibException("error", Strings.get("Permission required"))
			Logger.debug("startLocationUpdates(), error=" + error)
			postStatus(error)
			return
		}

		if (updatesRunning) {
			throw IllegalStateException("location updates already running")
		}
		updatesRunning = true
		// Defaults are 5 minutes and 1000 m; high accuracy shortens only the interval to 5 s, and
		// verbose mode sets both to 0.
		var minTimeMs: Long = (1000 * 60 * 5).toLong()
		var minDistanceMeters = 1000f
        val criteria = Criteria()

		if (hasHighAccuracyRequests()) {
			minTimeMs = (1000 * 5).toLong()
            // The criteria accuracy is only logged and reported; provider choice comes from the
            // explicit checks below.
            criteria.accuracy = Criteria.ACCURACY_FINE
		} else {
            criteria.accuracy = Criteria.ACCURACY_COARSE
		}

		if (LocationMonitor.verboseEnabled) {
			minTimeMs = 0
			minDistanceMeters = 0f
		}



		Logger.debug("startLocationUpdates(), minTimeSec=" + minTimeMs/1000 + ", minDistanceMeters=" + minDistanceMeters + ", criteria.accuracy=" + criteria.accuracy)
		try {
			// Each provider is registered only if enabled, and GPS only while high-accuracy
			// requests exist.
			if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMs, minDistanceMeters, locationListener)
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMs, minDistanceMeters, locationListener)
			}
			if (hasHighAccuracyRequests() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMs, minDistanceMeters, locationListener)
			}
		} catch (e: IllegalStateException) {
            // report it to Crashlytics
			Crashlytics.setInt("criteria.accuracy", criteria.accuracy)
			Crashlytics.logException(e)
		}

	}

	private fun stopLocationUpdates2() {
		Logger.debug("stopLocationUpdates()")
		if (!updatesRunning) {
			throw IllegalStateException("location updates are not running")
		}
		updatesRunning = false
		locationManager.removeUpdates(locationListener)
	}

	private fun restartLocationUpdates() {
		// Restarts only when updates are running, so the new hasHighAccuracyRequests value reaches
		// the providers and interval.
		if (updatesRunning) {
			stopLocationUpdates2()
			startLocationUpdates2()
		}
	}


	protected override fun onHighAccuracyChanged() {
		restartLocationUpdates()
	}

	/**
	 * A fix more than 10 minutes newer always wins and one more than 10 minutes older always
	 * loses. A fix under 500 m accuracy counts as accurate, which makes all three accuracy flags
	 * false, so it wins only if newer. Example: new 800 m against old 300 m, 60 s newer: the delta
	 * of 500 exceeds 200, so it loses. Example: new 600 m against old 900 m is more accurate and
	 * wins even if up to 10 minutes older.
	 */
	fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			Logger.debug("currentBestLocation is null")
			return true
		}

		// Check whether the new location fix is newer or older, ten minutes being significant
		val timeDelta = location.time - currentBestLocation!!.time
		val isSignificantlyNewer = timeDelta > 600000L
		val isSignificantlyOlder = timeDelta < -600000L
		val isNewer = timeDelta > 0

		if (isSignificantlyNewer) {
			Logger.debug("significantlyNewer")
			return true
		} else if (isSignificantlyOlder) {
			Logger.debug("significantlyOlder")
			return false
		}

		// Check whether the new location fix is more or less accurate
		val isAccurate = location.getAccuracy() < 500
		val accuracyDelta = location.getAccuracy() - currentBestLocation!!.getAccuracy()
		val isLessAccurate = !isAccurate && accuracyDelta > 0
		val isMoreAccurate = !isAccurate && accuracyDelta < 0
		val isSignificantlyLessAccurate = !isAccurate && accuracyDelta > 200

		// Check if the old and new location are from the same provider
		val isFromSameProvider = location.provider == currentBestLocation!!.provider

		// Determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate) {
			Logger.debug("moreAccurate")
			return true
		} else if (isNewer && !isLessAccurate) {
			Logger.debug("newer and NOT lessAccurate")
			return true
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			Logger.debug("newer and NOT significantlyLessAccurate and sameProvider")
			return true
		}

		Logger.debug("else")
		return false
	}

}
