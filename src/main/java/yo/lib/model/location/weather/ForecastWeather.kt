/*
 * Keeps the forecast timeline of one Location: an ordered list of WeatherInterval built from the
 * longterm "forecast" cache record and, for some providers, a 15-minute "nowcasting" record placed
 * in front of it. A location, cache or provider change starts a CacheRecordsTask on the
 * task-runner thread. When that task succeeds, its records are handed to the location's thread
 * controller on the next frame, where cacheRecordsReady rebuilds the intervals, time ranges and
 * hour grid and dispatches onChange. Lookups by GMT time first try the nowcasting range by direct
 * 15-minute arithmetic and then fall back to the hourly grid. A timer marks the data expired once
 * the longterm update is older than EXPIRATION_AGE_SEC.
 */
package yo.lib.model.location.weather

import com.crashlytics.android.Crashlytics
import org.json.JSONObject
import rs.lib.DebugLog
import rs.lib.LibException
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.collect.ListUtils
import rs.lib.util3.DebugFlags
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.NewTaskEvent
import rs.lib.l.task.Task2
import rs.lib.l.task.AsyncTask2
import rs.lib.core.deferred.Controller
import rs.lib.core.time.Timer
import rs.lib.signal.Signal
import rs.lib.signal.SignalEvent
import rs.lib.time.DateUtil
import rs.lib.time.TimeRange
import rs.lib.util.Utils
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRecordLoadTask
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.ForecastWeatherRecord
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.yodata.YoNumber

/**
 * Reads of the built forecast go through myThreadController.checkThread(), while request building
 * and task handling go through the task runner's checkThread(), so each group of members belongs
 * to its own thread.
 */
class ForecastWeather(private val myLocation: Location) {
    /**
     * Changed only through setExpired, which updateExpired and the expiration timer call.
     */
    val isExpired: Boolean get() {myThreadController.checkThread(); return myIsExpired}
    private val myThreadController: Controller
    /**
     * Copied from the longterm record by readLongterm; cacheRecordsReady resets it to null before
     * every rebuild, so it only describes the latest records.
     */
    @JvmField
    var error: LibException? = null
    /**
     * Task most recently started by updateWeather; onWeatherUpdateFinish clears it, and dispose
     * cancels it on the task-runner thread.
     */
    private var myWeatherUpdateTask: CacheRecordsTask? = null
    /**
     * Ordered, back-to-back intervals: nowcasting ones first (indices 0..myNowcastingEndIndex),
     * then longterm ones; replaced by a new empty list at the start of every rebuild.
     */
    private var myForecastIntervals: List<WeatherInterval> = ArrayList()
    /**
     * When non-null, CacheRecordsTask parses this JSON as the longterm record instead of using the
     * cached one.
     */
    var myDebugJson: JSONObject? = null
    /**
     * Index of the last nowcasting interval, or -1 when the current list has none; buildHourGrid
     * starts right after it.
     */
    private var myNowcastingEndIndex: Int = 0
    /**
     * Finish time of the longterm record, or INVALID_TIME; findForecastDayCount prefers it over
     * the range end.
     */
    private var myFinishTime: Long = 0
    /**
     * time series interval, includes nowcasting and longterm
     */
    private var myGmtRange: TimeRange? = null
    /**
     * Spans the first to the last nowcasting interval; while non-null,
     * findForecastPointIndexForGmt tries direct 15-minute indexing first.
     */
    var nowcastingGmtRange: TimeRange? = null
        private set
    /**
     * Spans the longterm intervals; fillNowcasting moves its start to the nowcasting end when the
     * two overlap, which keeps it aligned with the first grid entry.
     */
    var longTermGmtRange: TimeRange? = null
        private set
    /**
     * time of last longterm weather update
     */
    private var myLongtermUpdateTime: Long = 0
    val longtermUpdateTime: Long
        get() {
            myThreadController.checkThread()
            return myLongtermUpdateTime
        }
    /**
     * provider id of the last longterm response
     */
    var lastResponseProviderId: String? = null
        get() {
            myThreadController.checkThread()
            return field
        }
        private set
    /**
     * Mirrors the enabled state last passed to myAutoUpdater, so repeated setAutoUpdate calls with
     * the same value do nothing.
     */
    private var myIsAutoUpdate: Boolean = false
    /**
     * Set by dispose; event handlers and the posted rebuild check it so callbacks that arrive
     * later change nothing.
     */
    private var myIsDisposed: Boolean = false
    /**
     * List(i) contains forecast point index for 1 hour time interval
     * forecast time range = [forecastPointIndex, forecastPointIndex + 1)
     * Built only for longterm forecast range.
     */
    private var myHourGrid: List<Long>? = null

    private var myIsExpired: Boolean = false
    /**
     * Fires tickExpired; updateExpired stops it and sets a new delay after each longterm read.
     */
    private val myExpirationTimer: Timer
    private val myAutoUpdater: WeatherUpdater

    private var myMainProviderId: String? = null
    /**
     * download delay passed to weather requests
     */
    private var myDownloadDelay: Long = 0
    /**
     * Shared scratch value for findTemperatureForGmt; each call overwrites it, so its contents are
     * only valid until the next call.
     */
    private val myTempYoNumber = YoNumber()
    private val tickExpired = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            setExpired(true)
        }
    }
    /**
     * Listeners are kept in fields so dispose can remove the same instances that init registered.
     */
    private val onWeatherLoadTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            weatherLoadTaskLaunch(e)
        }
    }
    private val onWeatherChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            weatherChange(e)
        }
    }
    private val onGlobalProviderChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            globalProviderChange()
        }
    }
    var weatherLink: WeatherLink
        private set
    /**
     * Dispatched after every rebuild, including one that found no records, and whenever the
     * expired flag actually changes.
     */
    @JvmField
    val onChange = Signal<Event>()
    /**
     * Re-dispatches WeatherManager's new-task events, but only for "forecast" tasks that load this
     * location's main id.
     */
    @JvmField
    val onNewTask = Signal<Event>()
    /**
     * Created in init; shared by every CacheRecordsTask that updateWeather starts.
     */
    private val onWeatherUpdateFinish: Task2.OnFinishCallback

    /**
     * True once a rebuild has left at least one interval, whether from nowcasting or longterm
     * data.
     */
    fun have(): Boolean {
        myThreadController.checkThread()
        return !myForecastIntervals.isEmpty()
    }

    /**
     * Snapshots the location's ids, provider ids and client item when constructed, then runs on
     * the task-runner thread: it fetches the longterm record, optionally a nowcasting record, and
     * finishes with both stored in public fields for cacheRecordsReady.
     */
    private class CacheRecordsTask(private val myHost: ForecastWeather, private val myRequest: WeatherRequest) : Task2() {
        private val myLocationManager: LocationManager
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean
        private val myProviderId: String?
        private val myCurrentProviderId: String?
        private val myForecastProviderId: String?
        private val myResolvedId: String

        /**
         * Clones of the loaded records, or null when loading gave nothing; cacheRecordsReady reads
         * them on the other thread.
         */
        var longtermRecord: WeatherCacheRecord? = null
        var nowcastingRecord: WeatherCacheRecord? = null
        private var myDebugJson: JSONObject? = null

        /**
         * Throws NullPointerException when the location has no mainInfo or no id, so updateWeather
         * cannot start a task for such a location.
         */
        init {
            val location = myHost.myLocation
            myLocationManager = location.locationManager
            val locationInfo = location.mainInfo ?: throw NullPointerException("mainInfo is null")
            myResolvedId = locationInfo.id ?: throw NullPointerException("mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location.isMainGeoLocation
            myProviderId = myHost.myMainProviderId
            myCurrentProviderId = location.locationManager.findProviderId(location.mainId, "current")
            myForecastProviderId = location.locationManager.findProviderId(location.mainId, "forecast")
        }

        /**
         * A geolocation asks the location manager for the best transient forecast record; any
         * other location asks the weather cache for the record matching the request.
         */
        override fun doStart() {
            SystemContext.getInstance().taskRunner.checkThread()
            myDebugJson = myHost.myDebugJson
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(true, "forecast", WeatherCacheRecord.Callback { onLongtermRecordReady(it) })
            } else {
                val weatherManager = WeatherManager.geti()
                weatherManager.cache.asyncRequestRecord(myRequest, WeatherCacheRecord.Callback { onLongtermRecordReady(it) })
            }
        }

        /**
         * The debug JSON, when set, takes the place of the loaded record. resolvedId switches to
         * the record's own location id, so the nowcasting request targets the same location the
         * longterm data came from.
         */
        private fun onLongtermRecordReady(weatherCacheRecord: WeatherCacheRecord?) {
            SystemContext.getInstance().taskRunner.checkThread()
            val record = myDebugJson?.let {
                DebugLog.logDebug("myDebugJson is not null")
                val r = ForecastWeatherRecord("debug", "debug", "debug")
                r.readWeatherJson(it)
                r
            } ?: weatherCacheRecord
            longtermRecord = null
            var resolvedId = myResolvedId
            if (record != null) {
                longtermRecord = WeatherCacheRecord.clone(record)
                resolvedId = record.locationId
            }
            when {
                // Nowcasting is requested only when the current provider is "foreca-nowcasting" or
                // the forecast provider is "foreca"; for every other pair the task completes with
                // only the longterm record.
                myCurrentProviderId == "foreca-nowcasting" ||
                myForecastProviderId == "foreca" -> requestNowcastingRecord(resolvedId)
                else -> mainRecordsReady()
            }
        }

        /**
         * A failed or empty nowcasting load does not fail the task: nowcastingRecord stays null
         * and mainRecordsReady still runs.
         */
        private fun requestNowcastingRecord(id: String) {
            SystemContext.getInstance().taskRunner.checkThread()
            val request = myLocationManager.createWeatherRequest(id, "nowcasting", myProviderId)
            request.clientItem = myClientItem
            val task = WeatherRecordLoadTask(request)
            task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: AsyncTask2) {
                    val loadedRecord = task.record
                    if (loadedRecord != null) {
                        nowcastingRecord = WeatherCacheRecord.clone(loadedRecord)
                    }
                    mainRecordsReady()
                }
            }
            task.start()
        }

        /**
         * A cancelled task returns here without calling done() or errorFinish(). A disposed
         * location finishes with an error, so onWeatherUpdateFinish skips the rebuild.
         */
        private fun mainRecordsReady() {
            SystemContext.getInstance().taskRunner.checkThread()
            if (isCancelled) return
            if (myHost.myLocation.isDisposed) {
                errorFinish(LibException("error", Strings.get("Error")))
                return
            }
            done()
        }
    }

    /**
     * The expiration timer is created here, but it only starts in updateExpired.
     */
    init {
        myThreadController = myLocation.threadController
        myAutoUpdater = WeatherUpdater(myLocation)
        myExpirationTimer = Timer(1000L, 1)
        weatherLink = WeatherLink()
        myAutoUpdater.name = "forecast/" + myLocation.name

        myExpirationTimer.eventDispatcher.add(tickExpired)

        // Registration is posted to the task runner's next frame, so WeatherManager events that
        // fire before then are not seen by this instance.
        SystemContext.getInstance().taskRunner.postNextFrame {
            WeatherManager.geti().onNewTask.add(onWeatherLoadTaskLaunch)
            WeatherManager.geti().cache.onWeatherChange.add(onWeatherChange)
            WeatherManager.geti().onProviderChange.add(onGlobalProviderChange)
        }

        // Runs on the task-runner thread, then hops to the location's thread controller for the
        // rebuild. The disposed check happens after the hop because dispose may run in between.
        onWeatherUpdateFinish = object : Task2.OnFinishCallback {
            override fun onFinish(event: AsyncTask2) {
                SystemContext.getInstance().taskRunner.checkThread()
                myWeatherUpdateTask = null
                val t = event.targetTask as CacheRecordsTask
                if (!t.isSuccess) return
                myThreadController.postNextFrame {
                    if (!myIsDisposed) cacheRecordsReady(t)
                }
            }
        }
    }

    /**
     * Timer and updater are stopped at once. Task cancelling and listener removal are posted to
     * the task-runner thread, which owns them.
     */
    fun dispose() {
        myThreadController.checkThread()
        myIsDisposed = true
        myExpirationTimer.eventDispatcher.remove(tickExpired)
        myExpirationTimer.stop()
        myAutoUpdater.dispose()

        SystemContext.getInstance().taskRunner.postNextFrame {
            myWeatherUpdateTask?.let {
                it.cancel()
                myWeatherUpdateTask = null
            }
            WeatherManager.geti().onNewTask.remove(onWeatherLoadTaskLaunch)
            WeatherManager.geti().cache.onWeatherChange.remove(onWeatherChange)
            WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange)
        }

    }

    /**
     * Rebuilds from cached data for the new main id and gives the auto-updater the same request;
     * no network load is started here.
     */
    fun locationChange() {
        SystemContext.getInstance().taskRunner.checkThread()
        val request = createRequest()
        updateWeather(request)
        myAutoUpdater.setRequest(request)
    }

    /**
     * With ignoreLocalCache true the request also skips the server cache and is marked manual. A
     * running "forecast" task for the same location and provider is returned instead of starting a
     * second one.
     */
    fun loadWeather(ignoreLocalCache: Boolean): WeatherLoadTask {
        SystemContext.getInstance().taskRunner.checkThread()
        val request = createRequest()
        request.ignoreLocalCache = ignoreLocalCache
        request.ignoreServerCache = ignoreLocalCache
        request.manual = ignoreLocalCache

        val existing = WeatherManager.geti().findWeatherTask(request.locationId, "forecast", request.providerId)
        if (existing != null) return existing
        val task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Only "forecast" tasks whose location id equals the location's mainInfo id are passed on to
     * onNewTask.
     */
    private fun weatherLoadTaskLaunch(e: Event?) {
        SystemContext.getInstance().taskRunner.checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return

        val t = (e as NewTaskEvent).targetTask as WeatherLoadTask
        val r = t.request
        val locationId = r.locationId
        val requestId = r.requestId
        val mainInfo = myLocation.mainInfo
        if (!(Utils.areEqual(mainInfo?.id, locationId) && requestId == "forecast")) return

        val event = NewTaskEvent(t)
        onNewTask.dispatch(event)
    }

    /**
     * Any cache change of this location's "forecast" data triggers a full rebuild through a new
     * CacheRecordsTask.
     */
    private fun weatherChange(e: Event?) {
        SystemContext.getInstance().taskRunner.checkThread()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return

        val weatherChangeEvent = e as WeatherCache.WeatherChangeEvent
        val mainInfo = myLocation.mainInfo
        if (!(weatherChangeEvent.locationId == mainInfo?.id && weatherChangeEvent.requestId == "forecast"))
            return
        updateWeather(createRequest())
    }

    /**
     * Unlike locationChange, this both rebuilds from the cache and starts a load through
     * loadWeather(false), so the new provider's data is fetched as well.
     */
    private fun globalProviderChange() {
        SystemContext.getInstance().taskRunner.checkThread()
        if (myLocation.mainId == null) return

        val request = createRequest()
        updateWeather(request)
        loadWeather(false)
        myAutoUpdater.setRequest(request)
    }

    /**
     * The previous task is cancelled only once the new one reports its start, so a running rebuild
     * is not dropped before its replacement is under way.
     */
    private fun updateWeather(request: WeatherRequest) {
        SystemContext.getInstance().taskRunner.checkThread()
        val oldTask = myWeatherUpdateTask
        val t = CacheRecordsTask(this, request)
        t.onFinishCallback = onWeatherUpdateFinish
        // Tells the location's weather that an update has begun, passing the started task.
        t.onStartSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val task = (e as AsyncTask2).targetTask
                myLocation.weather.weatherUpdateStart(task)
                if (oldTask != null && oldTask.isRunning) {
                    oldTask.cancel()
                }
            }
        })
        t.start()
        myWeatherUpdateTask = t
    }

    fun createRequest(): WeatherRequest {
        SystemContext.getInstance().taskRunner.checkThread()
        return createRequest(myLocation.mainId)
    }

    /**
     * Each request carries the current main provider id, download delay and client item; changing
     * them affects only requests created afterwards.
     */
    private fun createRequest(id: String?): WeatherRequest {
        SystemContext.getInstance().taskRunner.checkThread()
        val request = myLocation.locationManager.createWeatherRequest(id, "forecast", myMainProviderId)
        request.downloadDelay = myDownloadDelay
        request.clientItem = myLocation.clientItem
        return request
    }

    /**
     * All derived state is reset first, so nothing from the previous records survives. Longterm
     * must be read before nowcasting, because fillNowcasting merges into the longterm list and
     * trims longTermGmtRange. The hour grid comes last so it can skip the nowcasting indices.
     */
    private fun cacheRecordsReady(task: CacheRecordsTask) {
        myThreadController.checkThread()
        myGmtRange = null
        nowcastingGmtRange = null
        longTermGmtRange = null
        myHourGrid = null
        error = null
        myFinishTime = DateUtil.INVALID_TIME
        myForecastIntervals = ArrayList()
        myNowcastingEndIndex = -1

        // Neither record loaded: listeners still get onChange, and the object now reports no
        // forecast.
        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            onChange.dispatch(SignalEvent("change", Any()))
            return
        }

        task.longtermRecord?.let { readLongterm(it) }
        task.nowcastingRecord?.let { fillNowcasting(it) }

        if (task.longtermRecord != null) {
            buildHourGrid()
        }

        onChange.dispatch(SignalEvent("change", Any()))
    }

    /**
     * Expired is cleared first, then re-derived from the longterm update time. Example: age 3,600
     * s gives d = (50,400 - 3,600) * 1000 = 46,800,000 ms, and the timer waits 46,801,000 ms. An
     * age of 50,401 s gives d < 0, so the data is marked expired at once.
     */
    private fun updateExpired() {
        myThreadController.checkThread()
        setExpired(false)
        myExpirationTimer.stop()
        if (myLongtermUpdateTime == DateUtil.INVALID_TIME) return
        val age =  ((DateUtil.currentTime() - myLongtermUpdateTime) / 1000f).toLong()
        // An update time later than the current time leaves the data unexpired with no timer
        // running.
        if (age < 0) {
            // a negative age suppresses expiration
            return
        }
        val d = (EXPIRATION_AGE_SEC - age) * 1000
        if (d < 0) {
            setExpired(true)
            return
        }
        myExpirationTimer.delay = d + 1000L
        myExpirationTimer.setResetOnStart(1)
        myExpirationTimer.start()
    }

    /**
     * Dispatches onChange only when the value really changes, so timer ticks after expiry cause no
     * extra events.
     */
    fun setExpired(value: Boolean) {
        myThreadController.checkThread()
        if (myIsExpired == value) return
        myIsExpired = value
        onChange.dispatch(SignalEvent("change", Any()))
    }

    /**
     * Every interval must be exactly 15 minutes (900,000 ms) and start where the previous one
     * ended. On the first violation the method logs and returns, and the longterm data stays as
     * readLongterm left it.
     */
    private fun fillNowcasting(data: WeatherCacheRecord) {
        myThreadController.checkThread()

        val intervals = (data as ForecastWeatherRecord).intervals
        if (intervals.size == 0) return

        val start = intervals[0]
        val end = intervals[intervals.size - 1]
        if (DateUtil.isInvalid(start.start) || DateUtil.isInvalid(end.end)) {
            DebugLog.logCrash(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }

        val current = myLocation.weather.current
        val currentVisibility = current.weather.visibility

        var previous: WeatherInterval? = null
        for (point in intervals) {
            val length = point.end - point.start
            if (length != 900000L) {
                Crashlytics.setString("start", DateUtil.formatDate(point.start))
                Crashlytics.setString("end", DateUtil.formatDate(point.end))
                Crashlytics.setLong("lengthMs", length)
                DebugLog.logCrash(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }

            if (previous != null && point.start != previous.end) {
                Crashlytics.setString("start", DateUtil.formatDate(point.start))
                Crashlytics.setString("end", DateUtil.formatDate(point.end))
                Crashlytics.setLong("lengthMs", length)
                DebugLog.logCrash(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }

            val visibility = point.weather.visibility
            // A nowcasting interval without visibility borrows the current weather's visibility.
            // This applies when the interval starts no more than one hour after the current data's
            // update time, which includes every interval starting before it.
            if (currentVisibility.isProvided()) {
                if (!visibility.raw.isProvided()) {
                    val closeToNow = (point.start - current.getUpdateTime() <= 3_600_000)
                    if (closeToNow) {
                        visibility.set(currentVisibility)
                    }
                }
            }
            previous = point
        }

        // Nowcasting intervals are indices 0..size-1 of the merged list, because they are always
        // placed first.
        nowcastingGmtRange = TimeRange(start.start, end.end)
        myNowcastingEndIndex = intervals.size - 1
        // Without longterm data, the nowcasting intervals alone form the timeline and the overall
        // range.
        if (longTermGmtRange == null) {
            myGmtRange = nowcastingGmtRange
            myForecastIntervals = intervals
        }
        else {
            // Longterm intervals ending before the nowcasting end are dropped. One ending exactly
            // there is dropped too, and the longterm start moves to that end. One straddling it is
            // copied with its start cut to that end. Example: nowcasting 12:00-14:00 with a
            // longterm 12:00-15:00 interval keeps a copy running 14:00-15:00.
            val ourIntervals = ArrayList(intervals)
            for (point in myForecastIntervals) {
                if (point.end < end.end) continue
                if (point.end == end.end) {
                    if (longTermGmtRange != null) longTermGmtRange!!.start = end.end
                    continue
                }
                if (point.start < end.end) {
                    val intervalCopy = WeatherInterval(point)
                    intervalCopy.requestId = "forecast"
                    intervalCopy.updateTime = myLongtermUpdateTime
                    intervalCopy.start = end.end
                    if (longTermGmtRange != null) longTermGmtRange!!.start = end.end
                    ourIntervals.add(intervalCopy)
                } else {
                    ourIntervals.add(point)
                }
            }
            myForecastIntervals = ourIntervals
        }
    }

    /**
     * The record's error is kept even when no weather was loaded. On any early return the ranges
     * stay null and updateExpired is not called, so the previous expiry state and timer are left
     * as they were.
     */
    private fun readLongterm(data: WeatherCacheRecord) {
        myThreadController.checkThread()

        data.error?.let { error = it }
        data as ForecastWeatherRecord
        if (!data.isWeatherLoaded) return

        lastResponseProviderId = data.providerId
        weatherLink = data.link

        myForecastIntervals = data.intervals
        if (myForecastIntervals.isEmpty()) {
            DebugLog.logSevere("myForecastIntervals are empty, skipped")
            return
        }
        myFinishTime = data.finish

        val start = myForecastIntervals[0]
        val end = myForecastIntervals[myForecastIntervals.size - 1]

        // Intervals and finish time are already assigned at this point, but without valid ends no
        // ranges are set, so lookups through the hour grid find nothing.
        if (start.start == DateUtil.INVALID_TIME || end.end == DateUtil.INVALID_TIME) {
            Crashlytics.logException(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }

        longTermGmtRange = TimeRange(start.start, end.end)
        myGmtRange = TimeRange(start.start, end.end)
        myLongtermUpdateTime = data.updateTime
        updateExpired()
    }

    /**
     * grid[j] holds the index of the interval covering the j-th whole hour after the first
     * longterm interval's hour. Example: interval 8 at 14:00-15:00 and interval 9 at 15:00-18:00
     * give [8, 9, 9, 9].
     */
    private fun buildHourGrid() {
        myThreadController.checkThread()
        val forecastPointCount = myForecastIntervals.size

        /**
         * Fill hour grid for longterm forecasts only
         * therefore skip nowcasting fill part
         */
        var i = if (myNowcastingEndIndex != -1) myNowcastingEndIndex + 1 else 0

        if (myForecastIntervals.isEmpty()) return
        if (i >= myForecastIntervals.size) return

        val grid = ArrayList<Long>()
        myHourGrid = grid
        val firstHourNumber = DateUtil.hourNumber(myForecastIntervals[i].start)
        // More than 500 intervals throws IllegalStateException from check().
        check(forecastPointCount in 0..500) { "forecastPointCount is too big, value=" + forecastPointCount }
        while (i < forecastPointCount) {
            val point = myForecastIntervals[i]
            val start = point.start
            val end = point.end
            if (start > end) {
                Crashlytics.setString("from", DateUtil.toDateString(start))
                Crashlytics.setString("to", DateUtil.toDateString(end))
                DebugLog.logCrash(IllegalStateException("forecast interval, from > to"))
                break
            }
            val forecastIndexFrom = DateUtil.hourNumber(start)
            val forecastIndexTo = DateUtil.hourNumber(end)
            val nhours = forecastIndexTo - forecastIndexFrom
            val hourIndex = forecastIndexFrom - firstHourNumber
            // A gap or overlap is only logged; filling continues, so later grid entries map to
            // hours shifted from their real ones.
            if (hourIndex != grid.size.toLong()) {
                Crashlytics.setLong("expectedHourIndex", hourIndex)
                Crashlytics.setInt("grid.length", grid.size)
                DebugLog.logCrash(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval longer than 100 hours adds no grid entries, unless
            // DebugFlags.throwOnLongInterval makes it throw.
            if (nhours > 100) {
                Crashlytics.setLong("nhours", nhours)
                Crashlytics.setString("from", DateUtil.formatDate(start))
                Crashlytics.setString("to", DateUtil.formatDate(end))
                Crashlytics.setString("location", myLocation.id)
                val info = myLocation.info
                Crashlytics.setString("name", info?.name)
                val e = IllegalStateException("nhours is too big")
                if (DebugFlags.throwOnLongInterval) throw e
                DebugLog.logCrash(e)

            } else {
                pushPointIndexToGrid(grid, nhours, i.toLong())
            }
            i++
        }
    }

    /**
     * nhours counts hour boundaries crossed, so an interval that starts and ends inside the same
     * hour adds nothing.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, nhours: Long, i: Long) {
        myThreadController.checkThread()
        for (j in 0 until nhours) {
            grid.add(i)
        }
    }

    /**
     * Returns null for INVALID_TIME and for times outside both the nowcasting range and the hour
     * grid.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        myThreadController.checkThread()
        val index = findForecastPointIndexForGmt(gmt)
        return if (index == -1) null else myForecastIntervals[index]
    }

    /**
     * Overlap test: an interval ending exactly at fromTime is excluded, while one starting exactly
     * at untilTime is included.
     */
    fun findForecastIntervals(fromTime: Long, untilTime: Long): List<WeatherInterval> {
        myThreadController.checkThread()
        return ListUtils.filter (myForecastIntervals, object: ListUtils.Filter<WeatherInterval>() { override fun condition() = item.end > fromTime && item.start <= untilTime })
    }


    /**
     * Linear interpolation from this interval's temperature toward the next interval's, by the
     * fraction of the interval elapsed; example: a moment 30 minutes into a 60-minute interval
     * uses f = 0.5. Without a next interval, the interval's own value is returned. NaN means no
     * interval covers the moment.
     */
    fun findTemperatureForGmt(moment: Long): Float {
        myThreadController.checkThread()
        val interval = findForecastIntervalForGmt(moment)
        if (interval != null) {
            val weather = interval.weather
            val t = myTempYoNumber
            t.value = weather.temperature.value
            val next = interval.next
            if (next != null) {
                val nextWeather = next.weather
                val f = (moment - interval.start).toFloat() / (interval.end - interval.start)
                t.interpolate(nextWeather.temperature, f)
            }
            return t.value
        }
        return Float.NaN
    }

    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        myThreadController.checkThread()
        val interval = findForecastIntervalForGmt(gmt)
        return interval?.weather
    }

    /**
     * A nowcasting index past the list end is only reported, and the lookup falls through to the
     * hour grid. A -1 from nowcasting also falls through.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        myThreadController.checkThread()
        if (gmt == DateUtil.INVALID_TIME) return -1

        if (nowcastingGmtRange != null) {
            val a = findFpIndexInNowcasting(gmt)
            if (a  > myForecastIntervals.size - 1) {
                Crashlytics.setString("gmt", DateUtil.formatDate(gmt))
                Crashlytics.setInt("result", a)
                Crashlytics.setInt("myForecastIntervals.size()", myForecastIntervals.size)
                Crashlytics.setString("myForecastIntervals[0]", myForecastIntervals[0].toString())
                Crashlytics.setString("myForecastIntervals[size - 1]", myForecastIntervals[myForecastIntervals.size - 1].toString())
                Crashlytics.setString("myNowcastingGmtRange", nowcastingGmtRange?.toString())
                Crashlytics.logException(IllegalStateException("Nowcasting index out of range"))
            }
            else if (a != -1) {
                return a
            }
        }
        return findFpIndexInHourGrid(gmt)
    }

    /**
     * Example: range starting 12:00 and gmt 12:40 gives 2,400,000 / 900,000 = 2, the third
     * 15-minute interval.
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        val range = nowcastingGmtRange ?: throw NullPointerException("range is null")

        if (gmt < range.start || gmt >= range.end) return -1
        val index = (gmt - range.start) / 900000L
        return index.toInt()
    }

    /**
     * Hours are counted from the longterm start rounded down to a whole multiple of 3,600,000 ms.
     * Example: start 14:00 and gmt 15:30 give j = 1. Times before the start or past the grid end
     * return -1.
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        val range = longTermGmtRange
        val grid = myHourGrid
        if (grid == null) return -1
        if (range != null) {
            val fixedGmt = range.start / 3_600_000L * 3_600_000L
            val minutesFromStart = ((gmt - fixedGmt) / 1E3f / 60f).toDouble()
            val j = Math.floor(minutesFromStart / 60.0).toInt()
            if (j < 0 || j > grid.size - 1) return -1
            return grid[j].toInt()
        }
        return -1
    }

    fun resolveProviderId(): String {
        return myLocation.locationManager.resolveProviderId(myLocation.mainId, "forecast")
    }

    /**
     * The change is passed to myAutoUpdater only when the value differs from the last one set.
     */
    fun setAutoUpdate(value: Boolean) {
        myThreadController.checkThread()
        if (myIsAutoUpdate == value) return
        myIsAutoUpdate = value
        myAutoUpdater.setEnabled(value)
    }

    val gmtRange: TimeRange?
        get() {
            myThreadController.checkThread()
            return myGmtRange
        }

    val finishTime: Long
        get() {
            myThreadController.checkThread()
            return myFinishTime
        }

    val forecastIntervals: List<WeatherInterval>
        get() {
            myThreadController.checkThread()
            return myForecastIntervals
        }

    val autoUpdater: WeatherUpdater
        get() {
            myThreadController.checkThread()
            return myAutoUpdater
        }

    /**
     * The last forecast time is shifted into local time by the location's time zone. When its hour
     * is 15 or earlier, the day before it is taken as the last day. Zero or negative counts return
     * 0, and no range at all gives 0.
     */
    fun findForecastDayCount(): Int {
        myThreadController.checkThread()
        if (myGmtRange != null) {
            var lastForecastTime = finishTime
            if (lastForecastTime == DateUtil.INVALID_TIME) lastForecastTime = myGmtRange!!.end
            val info = myLocation.info ?: throw IllegalStateException("location.info is null")
            val lastForecastDate = DateUtil.addHours(lastForecastTime, info.timeZone)
            val today = createTodayDate()
            val lastForecastHour = DateUtil.hourOf(lastForecastDate)
            val lastDay = if (lastForecastHour <= 15) lastForecastDate - 24 * 3600000 else lastForecastDate
            val nDays = DateUtil.dayDifference(lastDay, today).toInt() + 1
            return if (nDays <= 0) 0 else nDays
        }
        return 0
    }

    /**
     * Today is the current time shifted by the location's time zone. When the forecast's local
     * start is more than 5 days away by dayDifference, today is replaced by that start, unless
     * DebugFlags.skipDateCheck is set.
     */
    fun createTodayDate(): Long {
        myThreadController.checkThread()

        val info = myLocation.info ?: throw NullPointerException("location.info is null")
        val timeZone = info.timeZone
        var today = DateUtil.nowPlusHours(timeZone)
        val range = myGmtRange

        if (range != null && !DebugFlags.skipDateCheck) {
            val forecastLocalStartDate = DateUtil.addHours(range.start, timeZone)
            if (DateUtil.dayDifference(forecastLocalStartDate, today) > 5) {
                DebugLog.failWithMessage("Date is setWrong on computer probably")
                today = forecastLocalStartDate
            }
        }
        return today
    }

    /**
     * Only stores the id and marks the location delta; the next request created uses the new
     * provider.
     */
    fun setMainProviderId(providerId: String?) {
        SystemContext.getInstance().taskRunner.checkThread()
        if (Utils.areEqual(myMainProviderId, providerId)) return
        myMainProviderId = providerId
        myLocation.delta.all = true
    }

    /**
     * Only the auto-updater gets a request with the new delay; the intervals already built are
     * left alone.
     */
    fun setDownloadDelay(downloadDelay: Long) {
        if (myDownloadDelay == downloadDelay) return
        DebugLog.logDebug("ForecastWeather.setDownloadDelay(), delay=" + downloadDelay + ", client=" + myLocation.clientItem)
        myDownloadDelay = downloadDelay
        val request = createRequest()
        autoUpdater.setRequest(request)
    }

    /**
     * Short summary, returning "no" when no interval exists.
     */
    fun toStringFirstPoint(): String {
        myThreadController.checkThread()
        if (!have()) return "no"
        var s = "provider=" + lastResponseProviderId + "\nexpired=" + isExpired
        if (!myForecastIntervals.isEmpty()) s += "\nfirst point\n" + myForecastIntervals[0].toString()
        return s
    }

    override fun toString(): String {
        val s = StringBuilder()
        s.append("provider=" + lastResponseProviderId + "\nexpired=" + isExpired + "\n")
        val count = myForecastIntervals.size
        for (i in 0 until count) {
            val point = myForecastIntervals[i]
            s.append(i)
            s.append("  ")
            s.append(point.toStringShallow())
            s.append("\n\n")
        }
        return s.toString()
    }

    /**
     * Takes effect on the next CacheRecordsTask, which reads myDebugJson when it starts.
     */
    fun setDebugJson(debugJson: JSONObject?) {
        myDebugJson = debugJson
        myLocation.delta.all = true
    }

    /**
     * EXPIRATION_AGE_SEC is 50,400 s, which is 14 hours.
     */
    companion object {
        private const val EXPIRATION_AGE_SEC: Long = 50400L
        private const val INTERVAL_MINUTE_COUNT = 15
    }

}
