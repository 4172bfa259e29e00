/*
 * Keeps the current-weather model of one location in step with the shared weather cache and tracks
 * when that weather goes stale. Location, provider and delay changes build a request through
 * createRequest; updateWeather hands it to a private CacheRecordTask, which reads a record from
 * the cache, or the best transient record for a geo location. On success, cacheRecordReady applies
 * the record to weather on the location's thread controller, restarts the expiration timer and
 * dispatches onChange. Listeners on WeatherManager are added and removed on the next task-runner
 * frame and react to new load tasks, cache changes and provider changes.
 */
package yo.lib.model.location.weather

import com.crashlytics.android.Crashlytics
import org.json.JSONObject
import rs.lib.DebugLog
import rs.lib.LibException
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.core.RsRunnable
import rs.lib.core.deferred.Controller
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.AsyncTask2
import rs.lib.l.task.NewTaskEvent
import rs.lib.l.task.Task2
import rs.lib.core.time.Timer
import rs.lib.signal.Signal
import rs.lib.signal.SignalEvent
import rs.lib.time.DateUtil
import rs.lib.util.Utils
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.CurrentWeatherRecord
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.WeatherLink

/**
 * Controls weather model for a location
 */
class CurrentWeather {
    /**
     * Provider ID of the last applied current weather record.
     */
    var lastResponseProviderId: String? = null
        /**
         * Only cacheRecordReady assigns it, from a non-null record; when a null record clears the
         * weather it keeps its last value.
         */
        private set
    /**
     * cacheRecordReady replaces the content of this instance rather than assigning a new one.
     */
    @JvmField var weather: MomentWeather
    /**
     * If true, a longer expiration age is used before the weather is considered expired. Defaults to false.
     */
    @JvmField var presentationSafeExpirationAge: Boolean = false
    private val myLocation: Location
    /**
     * Taken from the location; cacheRecordReady, expiration and auto-update calls check that they
     * run on this controller's thread.
     */
    private val myThreadController: Controller
    /**
     * Its tick sets the expired flag; updateExpired stops it and sets a new delay each time a
     * record is applied.
     */
    private val myExpirationTimer: Timer
    private var myIsAutoUpdate = false
    /**
     * Latest cache read started by updateWeather; the finish callback sets it to null and dispose
     * cancels it.
     */
    private var myWeatherUpdateTask: CacheRecordTask? = null
    /**
     * Provider passed to every request built by createRequest; changed only through
     * setMainProviderId.
     */
    private var myMainProviderId: String? = null
    private var myIsExpired: Boolean = false
    /**
     * Download delay passed to weather requests, see setDownloadDelay
     */
    private var myDownloadDelay: Long = 0
    /**
     * see setDebugJson
     */
    private var myDebugJson: JSONObject? = null
    /**
     * True after dispose() call
     */
    internal var myIsDisposed = false

    /**
     * Gets each new request from locationChange, setMainProviderId, setDownloadDelay and
     * globalProviderChange, so periodic loads follow those changes; enabled through setAutoUpdate.
     */
    val autoUpdater: WeatherUpdater
    /**
     * Dispatched with a "change" event after a record is applied or cleared, and whenever the
     * expired flag flips.
     */
    @JvmField var onChange = Signal<Event>()
    /**
     * Dispatched when a weather load task for the current weather of this location is started
     */
    @JvmField var onNewTask = Signal<Event>()
    /**
     * Copied from the last applied non-null record; a null record leaves it unchanged.
     */
    var weatherLink: WeatherLink
        private set

    /**
     * One callback shared by every CacheRecordTask this object starts.
     */
    private val onWeatherUpdateFinish: Task2.OnFinishCallback

    constructor(myLocation: Location) {
        this.myLocation = myLocation
        this.weather = MomentWeather()
        myThreadController = this.myLocation.threadController
        myExpirationTimer = Timer(1000L, 1)
        myExpirationTimer.eventDispatcher.add(tickExpired)
        weatherLink = WeatherLink()
        autoUpdater = WeatherUpdater(this.myLocation)
        autoUpdater.name = "current/" + this.myLocation.name
        // Subscriptions are deferred to the next frame; dispose removes them through the same
        // deferral, so removal is queued after any subscription still pending.
        SystemContext.getInstance().taskRunner.postNextFrame { WeatherManager.geti().onNewTask.add(onWeatherLoadTaskLaunch)
            WeatherManager.geti().cache.onWeatherChange.add(onWeatherChange)
            WeatherManager.geti().onProviderChange.add(onGlobalProviderChange) }
        // A failed read leaves weather untouched; a successful one is applied later on the thread
        // controller, and is skipped if dispose ran in between.
        this.onWeatherUpdateFinish = object: Task2.OnFinishCallback {
            override fun onFinish(e: AsyncTask2) {
                SystemContext.getInstance().taskRunner.checkThread()
                myWeatherUpdateTask = null
                val task = e.targetTask as CacheRecordTask
                if (!task.isSuccess) {
                    return
                }
                // cacheRecordReady checks the controller's thread, so the record is passed through
                // a ticker instead of being applied on the task runner thread.
                myThreadController.addTicker(object: RsRunnable {
                    override fun run() {
                        if (myIsDisposed) {
                            return
                        }
                        cacheRecordReady(task.currentRecord)
                    }
                })
            }
        }
    }

    /**
     * Must be called on the thread controller; the task cancellation and unsubscribing happen
     * later on the task runner frame.
     */
    fun dispose() {
        myThreadController.checkThread()
        // Listeners and the finish ticker read this flag, so events arriving after dispose are
        // ignored.
        myIsDisposed = true
        myExpirationTimer.stop()
        autoUpdater.dispose()
        SystemContext.getInstance().taskRunner.postNextFrame {
            if (myWeatherUpdateTask != null) {
                myWeatherUpdateTask!!.cancel()
            }
            myWeatherUpdateTask = null
            WeatherManager.geti().onNewTask.remove(onWeatherLoadTaskLaunch)
            WeatherManager.geti().cache.onWeatherChange.remove(onWeatherChange)
            WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange)
        }
    }

    /**
     * Rereads the cache for the new location and gives the same request to the auto updater.
     */
    fun locationChange() {
        SystemContext.getInstance().taskRunner.checkThread()
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    /**
     * Starts a current weather load task, or returns the one already running for the same location and provider.
     * 'ignoreLocalCache' also skips the server cache and marks the request as manual.
     */
    fun loadWeather(ignoreLocalCache: Boolean): WeatherLoadTask? {
        // Unlike updateWeather, this starts a WeatherLoadTask, so it can reach the weather server.
        SystemContext.getInstance().taskRunner.checkThread()
        val request = createRequest()
        request.ignoreLocalCache = ignoreLocalCache
        request.ignoreServerCache = ignoreLocalCache
        request.manual = ignoreLocalCache
        // A task already running for this location, "current" and provider is returned as is, so a
        // second call with true does not upgrade it to a manual, cache-skipping load.
        var task = WeatherManager.geti().findWeatherTask(request.locationId, "current", request.providerId)
        if (task != null) {
            return task
        }
        task = WeatherLoadTask(request)
        task!!.start()
        return task
    }

    /**
     * Re-dispatches a newly started weather load task when it loads the current weather of this location
     */
    private fun weatherLoadTaskLaunch(event: Event?) {
        SystemContext.getInstance().taskRunner.checkThread()
        if (myIsDisposed) {
            return
        }
        // Without a resolved main id no task can belong to this location.
        if (myLocation.mainId == null) {
            return
        }
        val task = (event as NewTaskEvent).targetTask as WeatherLoadTask
        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        val providerId = request.providerId
        val mainInfo = myLocation.mainInfo
        val mainInfoId = if (mainInfo != null) mainInfo!!.id else null
        // Only tasks whose location id, request id "current" and provider all match the location's
        // main info are re-dispatched; the provider must equal what the location manager reports
        // for that id.
        if (!(Utils.areEqual(locationId, mainInfoId) && Utils.areEqual(requestId, "current")
                        && Utils.areEqual(providerId, myLocation.locationManager.findProviderId(mainInfoId, "current")))) {
            return
        }

        val v = NewTaskEvent(task)
        onNewTask.dispatch(v)
    }

    private fun weatherChange(event: Event?) {
        SystemContext.getInstance().taskRunner.checkThread()
        if (myIsDisposed) {
            return
        }
        if (myLocation.mainId == null) {
            return
        }
        val e = event as WeatherCache.WeatherChangeEvent
        val locationId = e.locationId
        val requestId = e.requestId
        val mainInfo = myLocation.mainInfo
        // Cache changes for other locations or other request ids are ignored; a match only rereads
        // the cache and starts no network load.
        if (!(Utils.areEqual(locationId, mainInfo?.id) && Utils.areEqual(requestId, "current"))) {
            return
        }
        val request = createRequest()
        updateWeather(request)
    }

    /**
     * Unlike the cache-change path, this also starts a network load, because the new provider may
     * have no cached record yet.
     */
    private fun globalProviderChange() {
        SystemContext.getInstance().taskRunner.checkThread()
        if (myLocation.mainId == null) {
            return
        }
        val request = createRequest()
        updateWeather(request)
        loadWeather(false)
        autoUpdater.setRequest(request)
    }

    private val tickExpired = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            setExpired(true)
        }
    }

    private val onWeatherLoadTaskLaunch = object:  EventListener<Event> {
        override fun onEvent(e: Event) {
            weatherLoadTaskLaunch(e)
        }
    }

    private val onWeatherChange  = object:  EventListener<Event> {
        override fun onEvent(e: Event) {
            weatherChange(e)
        }
    }

    private val onGlobalProviderChange = object:  EventListener<Event> {
        override fun onEvent(e: Event) {
            globalProviderChange()
        }
    }

    /**
     * Starts a cache read; the previous read is cancelled only once the new task starts, so the
     * old one may still finish and be applied first.
     */
    private fun updateWeather(request: WeatherRequest) {
        SystemContext.getInstance().taskRunner.checkThread()
        var oldTask = myWeatherUpdateTask
        val newTask = CacheRecordTask(this, request)
        newTask.onFinishCallback = onWeatherUpdateFinish
        newTask.onStartSignal.addOnce(object: EventListener<Event> {
            override fun onEvent(e: Event) {
                SystemContext.getInstance().taskRunner.checkThread()
                myLocation.weather.weatherUpdateStart(newTask)
                // An old task that already finished is left alone.
                if (oldTask != null && oldTask!!.isRunning()) {
                    oldTask!!.cancel()
                }
            }
        })
        myWeatherUpdateTask = newTask
        newTask.start()
    }

    /**
     * Each call builds a fresh request from the location's current main id, the provider override,
     * the download delay and the client item.
     */
    fun createRequest(): WeatherRequest {
        SystemContext.getInstance().taskRunner.checkThread()
        val mainId = myLocation.mainId
        val request = myLocation.locationManager.createWeatherRequest(mainId, "current", myMainProviderId)
        request.downloadDelay = myDownloadDelay
        request.clientItem = myLocation.clientItem
        return request
    }

    fun setMainProviderId(providerId: String?) {
        SystemContext.getInstance().taskRunner.checkThread()
        if (Utils.areEqual(myMainProviderId, providerId)) {
            return
        }
        myMainProviderId = providerId
        val request = createRequest()
        updateWeather(request)
        autoUpdater.setRequest(request)
    }

    /**
     * Only the auto updater gets the new request; the cache is not reread, since the delay
     * concerns downloads.
     */
    fun setDownloadDelay(value: Long) {
        if (myDownloadDelay == value) {
            return
        }
        DebugLog.logDebug("CurrentWeather.setDownloadDelay(), delay=" + value + ", client=" + myLocation.clientItem);
        myDownloadDelay = value
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    /**
     * Runs on the thread controller, from the finish ticker of a successful CacheRecordTask.
     */
    internal fun cacheRecordReady(record: CurrentWeatherRecord?) {
        myThreadController.checkThread()
        if (record == null) {
            // A null record clears the weather but keeps the expiry state, provider id and link as
            // they were.
            weather.clear()
        } else {
            lastResponseProviderId = record.providerId
            weather.setContent(record.weather)
            val error = record.error
            // The error is set after the content, so both are applied together in the apply call
            // below.
            if (error != null) {
                weather.setError(error)
            }
            weather.apply()
            weatherLink = record.weather.link
            updateExpired()
        }
        onChange.dispatch(SignalEvent("change", Any()))
    }

    /**
     * Resets the expired flag and schedules the expiration timer from the weather update time
     */
    private fun updateExpired() {
        // Called after every applied record; the flag is reset first, so a record that is already
        // too old sets it back to true below.
        myThreadController.checkThread()
        setExpired(false)
        myExpirationTimer.stop()
        val updateTime = weather.updateTime.value
        if (DateUtil.isInvalid(updateTime)) {
            return
        }
        // Age in whole seconds since the update time, e.g. 90500 ms ago gives 90 s.
        var age = ((DateUtil.currentTime() - updateTime)/1000f).toLong()
        // An update time in the future leaves the weather not expired, with no timer set.
        if (age < 0) {
            return
        }
        // A personal weather station's limit takes precedence over the presentation-safe one,
        // which only replaces the default.
        var expirationAge = DEFAULT_EXPIRATION_AGE_SEC
        if (this.presentationSafeExpirationAge) {
            expirationAge = PRESENTATION_SAFE_EXPIRATION_AGE_SEC
        }
        val stationInfo = myLocation.info?.stationInfo
        if (stationInfo != null && stationInfo.isPws()) {
            expirationAge = PWS_EXPIRATION_AGE_SEC
        }
        // With the default 10800 s and an age of 10000 s, timeLeft is 800000 ms and the timer
        // delay becomes 801000 ms.
        val timeLeft = (expirationAge - age) * 1000
        if (timeLeft < 0) {
            setExpired(true)
            return
        }
        // The extra second makes the tick land after the limit, not on it.
        myExpirationTimer.setDelay(timeLeft + 1000)
        myExpirationTimer.setResetOnStart(1)
        myExpirationTimer.start()
    }

    fun isExpired(): Boolean {
        myThreadController.checkThread()
        return myIsExpired
    }

    /**
     * Dispatches onChange only when the value actually changes.
     */
    fun setExpired(value: Boolean) {
        myThreadController.checkThread()
        if (myIsExpired == value) {
            return
        }
        myIsExpired = value
        val e = SignalEvent("change", Any())
        onChange.dispatch(e)
    }

    /**
     * Repeated calls with the same value do not touch the updater.
     */
    fun setAutoUpdate(value: Boolean) {
        myThreadController.checkThread()
        if (myIsAutoUpdate == value) {
            return
        }
        myIsAutoUpdate = value
        autoUpdater.setEnabled(value)
    }

    fun have(): Boolean {
        return weather.have
    }

    fun getUpdateTime(): Long {
        return weather.updateTime.value
    }

    /**
     * The JSON is read by the next CacheRecordTask when it is created, not immediately; the
     * location delta is marked so the change is picked up.
     */
    fun setDebugJson(data: JSONObject?) {
        myDebugJson = data
        myLocation.delta.all = true
    }

    override fun toString(): String {
        var providerId = lastResponseProviderId
        var expired = isExpired()
        var weather = this.weather.toString()
        var result = "provider=" + providerId + "\nexpired=" + expired + "\n" + weather
        return result
    }

    /**
     * One cache read for a request; the result is left in currentRecord for the host's finish
     * callback.
     */
    private class CacheRecordTask(host: CurrentWeather, request: WeatherRequest) : Task2() {
        var currentRecord: CurrentWeatherRecord? = null
        private val myHost: CurrentWeather
        /**
         * Captured at construction, so later setDebugJson calls do not affect a task already
         * created.
         */
        private val myDebugJson: JSONObject? = host.myDebugJson
        private val myRequest: WeatherRequest
        private val myLocationManager: LocationManager
        private val myResolvedId: String
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean

        init {
            SystemContext.getInstance().taskRunner.checkThread()
            myHost = host
            myRequest = request!!
            var location = myHost.myLocation
            myLocationManager = location.locationManager
            var mainInfo = location.mainInfo
            // Throws when the location has no main info, so updateWeather needs a resolved main
            // location.
            myResolvedId = mainInfo?.id ?: throw NullPointerException("location.mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location.isMainGeoLocation
        }

        override fun doStart() {
            SystemContext.getInstance().taskRunner.checkThread()
            if (DebugLog.debugLogEnabled) {
                DebugLog.logDebug("CurrentWeather.mainStart(), resolvedId=" + myResolvedId)
            }
            // A geo location asks the location manager for the best transient "current" record;
            // any other location asks the cache for the request's record.
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(true, "current", OnRecordReady())
            } else {
                val cache = WeatherManager.geti().cache
                cache.asyncRequestRecord(myRequest, OnRecordReady())
            }
        }

        /**
         * Debug JSON, when set, replaces whatever record the cache returned.
         */
        private fun mainRecordReady(record: WeatherCacheRecord?) {
            SystemContext.getInstance().taskRunner.checkThread()
            var r: WeatherCacheRecord? = record
            if (myDebugJson != null) {
                r = CurrentWeatherRecord("debug", "debug", "debug")
                r.readWeatherJson(myDebugJson)
            }
            if (r != null) {
                // A record of another type is logged and the task finishes with currentRecord
                // null, which clears the host's weather.
                if (r !is CurrentWeatherRecord) {
                    Crashlytics.setString("record", r.toString())
                    Crashlytics.logException(kotlin.TypeCastException("record is not CurrentWeatherRecord"))
                    done()
                    return
                }
                // A clone is kept instead of the cache's own instance.
                currentRecord = r.clone() as CurrentWeatherRecord

            } else {

                // A missing record is logged, but the task still completes, and the null
                // currentRecord makes cacheRecordReady clear the weather.
                Crashlytics.logException(RuntimeException("current record is null unexpectedly"))
            }

            // A cancelled task stops here without calling done.
            if (isCancelled()) {
                return
            }
            // When the host is disposed the task stops without done or an error.
            if (myHost.myIsDisposed) {
                return
            }
            if (myHost.myLocation.isDisposed) {
                // A disposed location turns the read into an error, so the finish callback skips
                // applying the record.
                errorFinish(LibException("error", Strings.get("Error")))
                return
            }
            done()
        }

        /**
         * Adapts the cache callback to mainRecordReady on the task runner thread.
         */
        private inner class OnRecordReady : WeatherCacheRecord.Callback {
            override fun run(record: WeatherCacheRecord?) {
                SystemContext.getInstance().taskRunner.checkThread()
                if (DebugLog.debugLogEnabled) {
                    DebugLog.logDebug("CurrentWeather.mainStart.callback(), locationResolvedId=" + myResolvedId + ", citem=" + myClientItem + ", record.expired=" + (if (record != null) record.isExpired() else null))
                }
                mainRecordReady(record)
            }
        }

    }

    companion object {
        /**
         * Expiration limits in seconds: 3 hours by default, 8 hours in presentation-safe mode and
         * 80 minutes for personal weather stations.
         */
        private const val DEFAULT_EXPIRATION_AGE_SEC = 3 * 3600L
        private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 3600L
        private const val PWS_EXPIRATION_AGE_SEC = 80 * 60L
    }

}
