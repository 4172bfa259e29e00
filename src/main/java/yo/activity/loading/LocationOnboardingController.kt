/*
 * Runs the first-run choice of a home location. Device geolocation is tried when the platform and
 * permission allow it, while IP-based detection runs alongside. start() must be called exactly
 * once; after that, fragment buttons, Back and task-finish callbacks drive the flow. The flag
 * useIpFallback stays false until the geolocation route has been ruled out or has ended, and an IP
 * result cannot move the flow on before then. The outcome is either a confirmation screen or a
 * direct finish. Completion sets completed and dispatches changedSignal to the owner.
 */
package yo.activity.loading

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import androidx.fragment.app.Fragment
import rs.lib.DebugLog
import rs.lib.SystemContext
import rs.lib.util2.ActivityLauncher
import rs.lib.util2.CompatUtils
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.Task2
import rs.lib.signal.Signal
import rs.lib.util.Utils
import yo.activity.MainActivity
import yo.app.PermissionResultCallback
import yo.host.YoHost
import yo.host.PermissionList
import yo.host.location2.GeoLocationMonitor
import yo.host.location2.GeoLocationRequestTask
import yo.lib.android.BaseActivity
import yo.lib.android.BaseFragment
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.LocationManager

class LocationOnboardingController(private val activity: BaseActivity<Fragment>) {
    private val handler: Handler = SystemContext.getInstance().mainHandler
    private val locationManager: LocationManager = YoHost.getInstance().model.locationManager

    /**
     * Filled either from the location manager's stored IP result in start() or from a successful
     * IP task. LocationConfirmationFragment reads it.
     */
    var ipLocationInfo: LocationInfo? = null
        private set
    /**
     * Set only when geolocation succeeds; while it is non-null, IP results neither continue nor
     * finish the flow.
     */
    private var autoDetectedLocation: LocationInfo? = null
    private val context: Context = SystemContext.getInstance().context
    /**
     * Non-null only while a geolocation request is pending; it is cleared on finish and on cancel.
     */
    private var geoTask: GeoLocationRequestTask? = null
    /**
     * Kept after the task finishes, so continueWithIpLocation can check isFinished.
     */
    private var ipTask: Task2? = null
    private var useIpFallback = false
    /**
     * Once true, onBackPressed stops consuming Back.
     */
    var completed = false
        private set
    var isStarted = false
        private set
    @JvmField
    val changedSignal = Signal<Boolean>()
    /**
     * changedSignal is cleared first, so no completion reaches the owner during teardown. The
     * manual finish dispatches reach the once-listeners, which see isCancelled and return. For
     * geolocation, that listener also releases high accuracy.
     */
    fun dispose() {
        changedSignal.clear()
        if (ipTask != null) {
            ipTask!!.cancel()
            ipTask!!.onFinishSignal.dispatchEmpty()
        }
        cancelGeoLocationTask()
    }

    fun start() {
        DebugLog.logDebugTagged(LOG_TAG, "start")
        Utils.assertFalse(isStarted, "Already started")
        Utils.processWorkerQueue()
        // When location cannot be used, IP is the only route. When it can but permission is
        // missing, neither route starts yet; the flow waits for the permission result from the
        // explanation screen.
        if (ActivityLauncher.canUseLocation(context)) {
            if (hasLocationPermission()) {
                locationManager.setGeoLocationEnabled(true)
                startGeoLocationDetection()
            }
        } else {
            useIpFallback = true
        }
        // A stored IP location skips network detection. The id is looked up in the collection
        // instead.
        val ipLocationId = locationManager.ipLocationInfo
        if (ipLocationId == null) {
            startIpLocationDetection()
        } else {
            ipLocationInfo = LocationInfoCollection.geti().get(ipLocationId.locationId)
        }
        // Set last: if the IP task finishes inside startIpLocationDetection, its listener sees
        // false and posts the handling to a later main-loop turn.
        isStarted = true
    }

    fun createPermissionFragment(): Fragment {
        // Before Android 6 location permission is granted at install, as hasLocationPermission
        // assumes, so the explanation screen is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return LoadingFragment()
        }
        return LocationExplanationFragment()
    }

    private fun hasLocationPermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return CompatUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun startIpLocationDetection() {
        DebugLog.logDebugTagged(LOG_TAG, "startIpLocationDetection")
        val task = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.addOnce(object : EventListener<Event?> {
            override fun onEvent(value: Event?) {
                if (!isStarted) {
                    // start() has not finished yet, so handle the result later
                    handler.post(Runnable { onIpLocationTaskFinished(task) })
                } else {
                    // normal sequence: previously started by start()
                    onIpLocationTaskFinished(task)
                }
            }
        })
        ipTask = task
    }

    /**
     * A cancelled task is ignored. A success that carries info is stored and may continue the
     * flow; any other result may finish without a location.
     */
    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        DebugLog.logDebugTagged(LOG_TAG, "onIpLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) {
            return
        }
        val ipLocation = task.info
        if (task.isSuccess && ipLocation != null) {
            ipLocationInfo = ipLocation
            DebugLog.logDebugFormatted(LOG_TAG, "onIpLocationDetected: %s", ipLocation.id)
            continueWithIpLocationWhenReady()
        } else {
            finishWithoutAutoLocation()
        }
    }

    /**
     * Both helpers do nothing before useIpFallback is set. An IP result that arrives while
     * geolocation is pending is only stored; if geolocation later fails, continueWithIpLocation
     * picks it up and shows the confirmation.
     */
    private fun finishWithoutAutoLocation() {
        if (!useIpFallback) {
            return
        }
        if (autoDetectedLocation == null) {
            finishOnboarding()
        }
    }

    private fun continueWithIpLocationWhenReady() {
        if (!useIpFallback) {
            return
        }
        if (autoDetectedLocation == null) {
            continueWithIpLocation()
        }
    }

    /**
     * Returns true to consume Back while onboarding is active. Each screen maps to its forward
     * action: explanation to the permission request, confirmation to No, and loading to the IP
     * result or a plain finish.
     */
    fun onBackPressed(): Boolean {
        if (!isStarted || completed) {
            return false
        }
        val fragment = activity.contentFragment as BaseFragment
        DebugLog.logDebugTagged(LOG_TAG, "onBackPressed: " + fragment.logTag)
        if (fragment is LocationExplanationFragment) {
            onExplanationNext()
        } else if (fragment is LocationConfirmationFragment) {
            onConfirmationNo()
        } else if (fragment is LoadingFragment) {
            if (ipLocationInfo != null) {
                continueWithIpLocation()
            } else {
                finishOnboarding()
            }
        }
        return true
    }

    fun onExplanationNext() {
        DebugLog.logDebugTagged(LOG_TAG, "onExplanationNext")
        requestGeoPermission()
    }

    private fun requestGeoPermission() {
        val fragment = (activity as MainActivity).permissionHelper
        // Request code 22; only the first grant is examined. A null or empty result is ignored,
        // and the flow stays where it is.
        fragment.requestPermissions(22, PermissionList.getLocationPermissions(),
                object : PermissionResultCallback {
                    override fun onResult(grants: IntArray?) {
                        if (grants != null && grants.size != 0) {
                            onGeoLocationPermissionResult(grants[0])
                        }
                    }
                }
        )
    }

    fun onGeoLocationPermissionResult(result: Int) {
        DebugLog.logDebugTagged(LOG_TAG, "onGeoLocationPermissionResult: result=" + result)
        if (result == PackageManager.PERMISSION_DENIED) {
            onGeoLocationPermissionDenied()
            return
        }
        // The loading screen is shown before detection starts, because geolocation may take up to
        // the 5000 ms timeout.
        showLocationPromptFragment()
        locationManager.setGeoLocationEnabled(true)
        locationManager.apply()
        startGeoLocationDetection()
    }

    private fun onGeoLocationPermissionDenied() {
        DebugLog.logDebugTagged(LOG_TAG, "onGeoLocationPermissionDenied")
        useIpFallback = true
        continueWithIpLocation()
    }

    private fun startGeoLocationDetection() {
        DebugLog.logDebugTagged(LOG_TAG, "startGeoLocationDetection")
        // A second start while a request is pending is treated as an error.
        Utils.assertNull(geoTask, "GeoTask allready initialized")
        val monitor = locationManager.geoLocationMonitor as GeoLocationMonitor
        // High accuracy is released in the finish listener, and that listener also runs on cancel
        // because cancelGeoLocationTask dispatches the signal.
        monitor.requestHighAccuracy()
        // create task
        val t = GeoLocationRequestTask(monitor)
        t.useCachedLocation = true
        t.timeoutMillis = 5000
        t.onFinishSignal.addOnce(object : EventListener<Event?> {
            override fun onEvent(value: Event?) {
                onGeoLocationTaskFinished(t)
                monitor.releaseHighAccuracy()
            }
        })
        geoTask = t
        // The start is posted, so the task runs on a later main-loop turn, after the caller has
        // returned.
        handler.post(StartGeoTaskRunnable(t))
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoTask = null
        // Set before any check, so from now on any IP result may continue the flow.
        useIpFallback = true
        DebugLog.logDebugTagged(LOG_TAG, "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess)
        if (task.isCancelled) return
        // Covers failure and timeout: control falls through to the IP path.
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val ref: LocationInfo = task.locationInfo ?: throw NullPointerException("locationInfo is null")
        autoDetectedLocation = ref
        DebugLog.logDebugTagged(LOG_TAG, "onGeoLocationTaskFinished: locationId=" + ref.id)
        // A successful geolocation wins over any IP result: it is stored as the first location and
        // onboarding ends.
        locationManager.addFirstAutoDetectedLocation(ref)
        locationManager.apply()
        finishOnboarding()
    }

    private fun continueWithIpLocation() {
        DebugLog.logDebugTagged(LOG_TAG, "continueWithIpLocation")
        // The pending geolocation request is cancelled first, so a late device fix cannot also
        // finish the flow.
        cancelGeoLocationTask()
        if (ipLocationInfo != null) {
            showConfirmationFragment()
            return
        }
        // Three outcomes: a known IP location shows the confirmation; a finished task with no
        // result ends onboarding; a running task shows the loading screen, and its finish later
        // calls continueWithIpLocationWhenReady.
        val ipTask = ipTask ?: return
        if (ipTask.isFinished) {
            finishOnboarding()
        } else {
            showLocationPromptFragment()
        }
    }

    private fun cancelGeoLocationTask() {
        if (geoTask != null) {
            DebugLog.logDebugTagged(LOG_TAG, "cancelGeoLocationTask")
            geoTask!!.cancel()
            geoTask!!.onFinishSignal.dispatchEmpty()
            geoTask = null
        }
    }

    fun onConfirmationOk() {
        DebugLog.logDebugTagged(LOG_TAG, "onConfirmationOk")
        val info = ipLocationInfo
        if (info != null) {
            // Accepting the IP location turns device geolocation off and stores that location as
            // the first one; with no IP location the flow just finishes.
            locationManager.setGeoLocationEnabled(false)
            locationManager.addFirstAutoDetectedLocation(info)
            locationManager.apply()
        }
        finishOnboarding()
    }

    fun onConfirmationNo() {
        // Declining stores nothing and only finishes.
        DebugLog.logDebugTagged(LOG_TAG, "onConfirmationNoK")
        finishOnboarding()
    }

    private fun showConfirmationFragment() {
        showOnboardingFragment(LocationConfirmationFragment())
    }

    private fun showLocationPromptFragment() {
        showOnboardingFragment(LoadingFragment())
    }

    private fun showOnboardingFragment(fragment: BaseFragment) {
        DebugLog.logDebugTagged(LOG_TAG, "showOnboardingFragment: " + fragment.logTag)
        activity.replaceFragment(fragment)
    }

    /**
     * Does not check completed, so several paths could dispatch more than once; the owner decides
     * what each dispatch means.
     */
    private fun finishOnboarding() {
        completed = true
        changedSignal.dispatchEmpty()
    }

    private class StartGeoTaskRunnable(private val t: GeoLocationRequestTask) : Runnable {
        override fun run() {
            t.start()
        }
    }

    companion object {
        private const val LOG_TAG = "LocationOnboardingController"
    }
}
