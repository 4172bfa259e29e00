/*
 * Tracks the device position and resolves it into a LocationInfo for the rest of the app. Fixes
 * from an Android LocationMonitor reach onLocationReceived through listeners. There each fix is
 * checked against the stored geo coordinates, and the code either starts a download through a
 * foreground or background LocationInfoDownloader or hands the fix straight to the registered
 * GeoLocationRequestTasks. onLocationInfoKnown records a resolved place, stores its coordinates
 * and notifies onLastGeoLocationChange and the tasks. Monitoring runs while the requestMonitoring
 * counter is positive or any task is registered, and androidMonitor must be assigned before any
 * method that reads it, dispose included.
 */
package yo.host.location2

import android.content.Context
import android.location.Location
import rs.lib.DebugLog
import rs.lib.LibException
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.location.LocationMonitor
import rs.lib.location.LocationRequest2
import rs.lib.signal.Signal
import rs.lib.util.Utils
import rs.lib.util2.ActivityLauncher
import yo.host.YoHost
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.geo.IGeoLocationMonitor

class GeoLocationMonitor(protected var myLocationManager: LocationManager, private var myContext: Context) : IGeoLocationMonitor {
    private var disposed = false
    private var myAndroidLocationMonitor: LocationMonitor? = null
    /**
     * Set true only after updateMonitoring starts the monitor, and reset when a new monitor is
     * assigned; addLocationRequestTask uses it to decide whether a new task can be answered at
     * once.
     */
    private var started = false
    private var myAndroidLocationRequestTask: LocationRequest2? = null
    /**
     * Balanced by requestMonitoring and releaseMonitoring; releaseMonitoring throws rather than
     * letting it go below zero.
     */
    private var myMonitoringRequestCount = 0
    override val onLastGeoLocationChange: Signal<Event> = Signal()
    /**
     * Ordered oldest first with no duplicates and at most 50 ids; onLocationInfoKnown moves a
     * repeated id to the end.
     */
    override val visitedLocationIds = ArrayList<String>()
    private var myLocationRequestTasks = ArrayList<GeoLocationRequestTask>()
    /**
     * Seeded in init from the stored location id, then replaced by each onLocationInfoKnown call.
     */
    var locationInfo: LocationInfo? = null
        private set
    /**
     * used when app is in foreground
     */
    private val myForegroundDownloader: ForegroundLocationInfoDownloader
    /**
     * used when app is in background
     */
    private var myBackgroundDownloader: BackgroundLocationInfoDownloader? = null
    /**
     * the downloader that was chosen last
     */
    private var myLocationInfoDownloader: LocationInfoDownloader

    /**
     * The getter throws until a monitor is assigned. The setter moves both listeners from the old
     * monitor to the new one and stops the old one. It does not start the new monitor; the next
     * updateMonitoring does that, because isMonitoring then differs from what is needed.
     */
    var androidMonitor: LocationMonitor
        get() = myAndroidLocationMonitor ?: throw NullPointerException("myAndroidLocationMonitor is not assigned yet")
        set(monitor) {
            // Assigning the same instance again would otherwise add the listeners a second time.
            if (monitor == myAndroidLocationMonitor) return
            myAndroidLocationMonitor?.apply {
                locationEvents.remove(myLocationListener)
                statusEvents.remove(myRemoteListener)
                if (isMonitoring) stopMonitoring()
            }
            started = false
            myAndroidLocationMonitor = monitor
            monitor.locationEvents.add(myLocationListener)
            monitor.statusEvents.add(myRemoteListener)
        }

    private val myLocationListener: EventListener<Location>
    private val myRemoteListener: EventListener<LibException>
    /**
     * listens application life cycle events
     */
    private val myBackgroundListener: EventListener<Event>

    override fun dispose() {
        disposed = true
        val backgroundMonitor = YoHost.getInstance().landscapeDownloadScheduler
        if (backgroundMonitor.listeners.contains(myBackgroundListener)) {
            backgroundMonitor.listeners.remove(myBackgroundListener)
        }
        // Reads androidMonitor, so dispose throws if no monitor was ever assigned.
        if (androidMonitor.isMonitoring) androidMonitor.stopMonitoring()
        myForegroundDownloader.dispose()
        myBackgroundDownloader?.stop()
    }

    private fun updateMonitoring() {
        // For example, a counter of 0 with one registered task still gives true, so the monitor
        // keeps running for that task alone.
        val needMonitoring = !(myMonitoringRequestCount == 0 && myLocationRequestTasks.size == 0)
        if (debug) {
            DebugLog.logDebug("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }
        // Comparing with the monitor's real state makes repeated calls harmless.
        if (androidMonitor.isMonitoring == needMonitoring) return
        val backgroundMonitor = YoHost.getInstance().landscapeDownloadScheduler
        if (needMonitoring) {
            androidMonitor.startMonitoring()
            started = true
            // The lifecycle listener is attached only while fixes are flowing, so background
            // re-checks happen only during monitoring.
            backgroundMonitor.listeners.add(myBackgroundListener)
            return
        }
        androidMonitor.stopMonitoring()
        started = false
        backgroundMonitor.listeners.remove(myBackgroundListener)
    }

    fun addLocationRequestTask(task: GeoLocationRequestTask) {
        myLocationRequestTasks.add(task)
        if (started) {
            // When a download is pending, the task gets no immediate answer; the cached info may
            // be stale, and onLocationInfoKnown will report the new result to all tasks.
            if (locationInfo != null && !myLocationInfoDownloader.isPending) task.onLocationResult(
                androidMonitor.lastLocation2, locationInfo, null
            )
            return
        }
        // Not started yet, so the now non-empty task list makes updateMonitoring start the
        // monitor.
        updateMonitoring()
    }

    fun removeLocationRequestTask(task: GeoLocationRequestTask?) {
        myLocationRequestTasks.remove(task)
        updateMonitoring()
    }

    /**
     * Counts monitoring requests. When the monitor is not running yet, a single location request is started.
     */
    override fun requestMonitoring() {
        // Counted even while monitoring is already on, so each call needs a matching
        // releaseMonitoring.
        myMonitoringRequestCount++
        if (androidMonitor.isMonitoring) return
        // At most one one-shot request runs at a time. Continuous monitoring starts only after
        // that request finishes and its finish handler calls updateMonitoring.
        if (myAndroidLocationRequestTask != null) return
        startRequestTask()
    }

    private fun startRequestTask() {
        // Guards the single-request rule that requestMonitoring already keeps by checking the
        // field first.
        if (myAndroidLocationRequestTask != null) throw IllegalStateException("myAndroidLocationRequestTask is already running")
        myAndroidLocationRequestTask = androidMonitor.createRequest()
        myAndroidLocationRequestTask?.apply {
            this.onFinishSignal.addOnce(object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    // Cleared before updateMonitoring so that a later requestMonitoring can start
                    // a fresh one-shot request.
                    myAndroidLocationRequestTask = null
                    updateMonitoring()
                }
            })
            start()
        }
    }

    /**
     * Monitoring stops when no monitoring requests and no location request tasks are left.
     */
    override fun releaseMonitoring() {
        if (myMonitoringRequestCount == 0) throw IllegalStateException("myMonitoringRequestCount is 0")
        myMonitoringRequestCount--
        updateMonitoring()
    }

    override fun requestHighAccuracy() {
        androidMonitor.acquireHighAccuracy()
    }

    override fun releaseHighAccuracy() {
        androidMonitor.releaseHighAccuracy()
    }

    /**
     * Starts a location info download when the location is more than 1000 meters away from the known one,
     * otherwise passes the location to the request tasks.
     */
    protected fun onLocationReceived(location: Location) {
        // Three cases. If the fix is within 1000 m of the stored point, any pending download is
        // cancelled and the tasks get the fix. If it is far away and a download is pending, that
        // download is kept when the fix lies within 1000 m of its location. Otherwise a new
        // download starts.
        if (debug) DebugLog.logDebug("GeoLocationMonitor.locationReceived(), lat=" + location.latitude + ", lon=" + location.longitude)
        var needDownload: Boolean
        val lastGeoInfo = myLocationManager.geoLocationInfo
        needDownload = needsDownload(lastGeoInfo.latitude, lastGeoInfo.longitude, location)
        if (debug) DebugLog.logDebug("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + lastGeoInfo.latitude + ", lastGeoInfo.getLongitude()=" + lastGeoInfo.longitude)
        val pending = myLocationInfoDownloader.isPending
        if (!needDownload) {
            if (pending) myLocationInfoDownloader.cancel()
        } else if (pending) {
            val pendingLocation = myLocationInfoDownloader.location ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=" + myLocationInfoDownloader)
            // Example: the stored point is 5 km away and the pending download targets a point 300
            // m away; needDownload becomes false, and the method returns without notifying the
            // tasks.
            needDownload = needsDownload(pendingLocation.latitude, pendingLocation.longitude, location)
            if (debug) DebugLog.logDebug("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.latitude + ", pendingLocation.getLongitude()=" + pendingLocation.longitude)
            if (!needDownload) return //don't start new download
            myLocationInfoDownloader.cancel()
        }
        if (needDownload) {
            // The download uses androidMonitor.lastLocation2, not the location argument, and the
            // tasks are told only after the result arrives in onLocationInfoKnown.
            igniteLocationInfoTask(false)
            return
        }
        val n = myLocationRequestTasks.size
        for (i in 0 until n) {
            // The tasks get the raw fix together with the current, still valid locationInfo.
            myLocationRequestTasks[i].onLocationResult(location, locationInfo, null)
        }
    }

    protected fun onRemoteEvent(r: LibException?) {
        // Errors from the monitor reach every task with a null location and null info.
        val location: Location? = null
        val locationInfo: LocationInfo? = null
        val n = myLocationRequestTasks.size
        for (i in 0 until n) {
            myLocationRequestTasks[i].onLocationResult(location, locationInfo, r)
        }
    }

    private fun needsDownload(oldLatitude: Double, oldLongitude: Double, location: Location?): Boolean {
        // Only the new side is replaced by the fixed coordinates; the old coordinates are used as
        // given.
        var newLatitude = location!!.latitude
        var newLongitude = location.longitude
        if (useFixedLocation) {
            newLatitude = fixedLatitude
            newLongitude = fixedLongitude
        }
        var needDownload: Boolean
        // NaN stored coordinates mean no known position yet, so a download is always needed.
        if (java.lang.Double.isNaN(oldLatitude) || java.lang.Double.isNaN(oldLongitude)) {
            needDownload = true
        } else {
            val distance = Utils.haversineDistance(oldLatitude, oldLongitude, newLatitude, newLongitude)
            // Strictly greater: a distance of 1000.0 m gives false and 1000.5 m gives true.
            needDownload = distance > 1000.0
            if (debug && !LocationMonitor.verboseEnabled) DebugLog.logDebug("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + needDownload + "\ndistance between location and last lastGeoLocation is " + distance + " meters")
        }
        return needDownload
    }

    /**
     * Remembers the location as visited, stores its coordinates and reports it to the request tasks.
     */
    fun onLocationInfoKnown(latitude: Double, longitude: Double, locationInfo: LocationInfo) {
        val id = locationInfo.id
        DebugLog.logDebug("GeoLocationMonitor.locationInfoKnown(), add visited location=$id")
        // Example: with [a, b, c] and id b, the list becomes [a, c, b].
        val existingLocationIndex = visitedLocationIds.indexOf(id)
        if (existingLocationIndex != -1) {
            visitedLocationIds.removeAt(existingLocationIndex)
        }
        visitedLocationIds.add(id)
        val locationIdsN = visitedLocationIds.size
        // At most one id is added per call, so removing the single oldest one keeps the list at
        // 50.
        if (locationIdsN > 50) {
            visitedLocationIds.removeAt(0)
        }
        this.locationInfo = locationInfo
        if (debug) DebugLog.logDebug("id=" + id + ", name=" + this.locationInfo!!.formatTitleWithSubtitle())
        //check if location is known by LocationInfoCollection
        if (LocationInfoCollection.geti()[id] == null) {
            // By this point locationInfo and visitedLocationIds have already been updated, and
            // they stay updated when this throws.
            throw RuntimeException("LocationInfo is null for locationId=$id")
        }
        //set geo lastGeoLocation for successful download
        val geoInfo = myLocationManager.geoLocationInfo
        // These coordinates become the reference point for later needsDownload checks in
        // onLocationReceived and in the background listener.
        geoInfo.setCoordinates(latitude, longitude)
        geoInfo.locationId = id
        geoInfo.apply()
        // Listeners are signalled before the request tasks get the result.
        onLastGeoLocationChange.dispatch(null)
        val n = myLocationRequestTasks.size
        for (i in 0 until n) {
            myLocationRequestTasks[i].onLocationResult(androidMonitor.lastLocation2, locationInfo, null)
        }
    }

    private fun igniteLocationInfoTask(isRetry: Boolean) {
        val backgroundMonitor = YoHost.getInstance().landscapeDownloadScheduler
        val background = backgroundMonitor.canDownload()
        if (debug) {
            DebugLog.logDebug("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=$background")
        }
        if (androidMonitor.lastLocation2 == null) {
            // Callers reach this only after a fix exists, since onLocationReceived and the
            // background listener both follow a received or cached location.
            throw IllegalStateException("igniteLocationInfoLoad(), myLocation is null, skipped")
        }
        val remoteConfig = YoHost.getInstance().remoteConfigController
        // Auto-retry is refreshed from remote config on every download start.
        myForegroundDownloader.autoRetry = remoteConfig.isAggressiveBackgroundDownloadForbidden()
        val myLocation = androidMonitor.lastLocation2
        val downloader = chooseDownloader()
        DebugLog.logDebug("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + background + ", infoDownloader=" + (if (downloader === myForegroundDownloader) "foreground" else "background") + ", myLocationInfoDownloader=" + (if (myLocationInfoDownloader !== myForegroundDownloader) "background" else "foreground"))
        if (myLocationInfoDownloader === downloader && downloader.isPending) {
            // Exact coordinate equality is required, so a fix that differs by any amount restarts
            // the download.
            if (areSameLocation(downloader.location, myLocation)) {
                DebugLog.logDebug("New location-info download skipped, because info download is in progress for the same coordinates," + "myLocation lat=" + myLocation?.latitude + ", lon=" + myLocation?.longitude)
                return
            }
        }
        // Both the previous and the chosen downloader are cancelled if pending, so at most one
        // download runs when a new one starts.
        if (myLocationInfoDownloader.isPending) {
            if (debug) DebugLog.logDebug("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()")
            myLocationInfoDownloader.cancel()
        }
        if (downloader.isPending) {
            if (debug) {
                DebugLog.logDebug("GoogleGeoLocationMonitor, before infoDownloader.cancel()")
            }
            downloader.cancel()
        }
        myLocationInfoDownloader = downloader
        downloader.download(myLocation, isRetry)
    }

    private fun chooseDownloader(): LocationInfoDownloader {
        val remoteConfig = YoHost.getInstance().remoteConfigController
        val backgroundMonitor = YoHost.getInstance().landscapeDownloadScheduler
        val background = backgroundMonitor.canDownload()
        return when {
            // The foreground downloader is used when canDownload returns false or when remote
            // config forbids aggressive background downloads.
            !background -> myForegroundDownloader
            remoteConfig.isAggressiveBackgroundDownloadForbidden() -> myForegroundDownloader
            else -> myBackgroundDownloader!!
        }
    }

    companion object {
        @JvmField
        var debug = false
        @JvmField
        var useFixedLocation = false
        @JvmField
        var fixedLatitude = 0.0
        @JvmField
        var fixedLongitude = 0.0

        /**
         * Two nulls count as the same location, but a single null does not.
         */
        private fun areSameLocation(left: Location?, right: Location?): Boolean {
            return if (left != null && right != null) {
                left.latitude == right.latitude && left.longitude == right.longitude
            } else left == null && right == null
        }
    }

    init {
        val geoLocationInfo = myLocationManager.geoLocationInfo
        val id = geoLocationInfo.locationId
        if (id != null) {
            locationInfo = LocationInfoCollection.geti()[id]
            visitedLocationIds.add(id)
        }

        // Downloaders must exist before chooseDownloader runs, because it returns one of them.
        myForegroundDownloader = ForegroundLocationInfoDownloader(myContext)

        if (ActivityLauncher.supportsBackground) {
            // Without background support this stays null, and chooseDownloader would then throw
            // through its non-null assertion if it picked the background case.
            myBackgroundDownloader = BackgroundLocationInfoDownloader()
        }
        myLocationInfoDownloader = chooseDownloader()
        myLocationListener = object : EventListener<Location> {
            override fun onEvent(location: Location?) {
                // The non-null assertion means a null event from the monitor throws here.
                onLocationReceived(location!!)
            }
        }
        myRemoteListener = object : EventListener<LibException> {
            override fun onEvent(e: LibException?) {
                onRemoteEvent(e!!)
            }
        }
        // On a scheduler event, the cached fix is checked again against the stored point, because
        // it may have moved while the app was idle. The download is then started with isRetry
        // true.
        myBackgroundListener = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                DebugLog.logDebug("GoogleGeoLocationMonitor.onBackgroundStateChange()")
                val androidLocation = androidMonitor.lastLocation2
                if (androidLocation != null) {
                    //app was in background for some time, active cached location may differ from known LocationInfo
                    val lastGeoInfo = myLocationManager.geoLocationInfo
                    val latitude = lastGeoInfo.latitude
                    val longitude = lastGeoInfo.longitude
                    val needDownload = needsDownload(latitude, longitude, androidMonitor.lastLocation2)
                    if (needDownload) {
                        igniteLocationInfoTask(true)
                    }
                }
            }
        }
    }
}
