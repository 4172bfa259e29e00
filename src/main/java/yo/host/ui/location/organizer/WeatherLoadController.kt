/*
 * Loads current weather for saved locations and answers per-location questions about it.
 * loadWeather records a WeatherLoadTask in tasks and feeds it to a shared TaskQueue, which is
 * created and started on demand and dropped once it reports all tasks finished. When a task
 * finishes, locationIdSignal carries its id if that id is still tracked. Callers then read state
 * through isLoading, isFailed and getWeatherItem, which consult the task map and the weather cache
 * for the same "current" request. resetFailedOrOutdated, removeWeather and dispose prune the map
 * so that ids can be loaded again.
 */
package yo.host.ui.location.organizer

import rs.lib.DebugLog
import rs.lib.astro.DayTimeCalculator
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.signal.Signal
import rs.lib.time.DateUtil
import rs.lib.util.Utils
import task.TaskQueue
import yo.host.YoHost
import yo.lib.gl.ui.weather.WeatherIconPicker
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.CurrentWeatherRecord
import yo.widget.WidgetIconStyler

class WeatherLoadController {
    private var loader: TaskQueue? = null
    private val sunMoonComputerLazy = lazy { DayTimeCalculator() }
    private val sunMoonComputer: DayTimeCalculator
        get() = sunMoonComputerLazy.value
    /**
     * Keyed by location id. Entries stay after their task finishes, which lets isFailed see a
     * failed task and makes loadWeather ignore that id until it is pruned.
     */
    private val tasks = HashMap<String, WeatherLoadTask>()
    @JvmField
    val locationIdSignal = Signal<String?>()
    private val iconPicker = WeatherIconPicker()

    fun dispose() {
        DebugLog.logDebugTagged(
            "WeatherLoadController",
            "dispose"
        )
        // Cleared before the loop because each dispatchEmpty below runs onWeatherTaskFinished
        // while the id is still in tasks, so those dispatches of locationIdSignal happen only
        // after this clear.
        locationIdSignal.clear()
        for ((_, task) in tasks) {
            task.onFinishSignal.dispatchEmpty()
            task.cancel()
        }
        tasks.clear()
    }

    fun isLoading(locationId: String): Boolean {
        Utils.processWorkerQueue()
        // An id that was never loaded or has been pruned reports false, and so does a finished
        // task, successful or not.
        val task = tasks[locationId] ?: return false
        return !task.isFinished
    }

    fun resetFailedOrOutdated() {
        DebugLog.logDebugTagged(
            "WeatherLoadController",
            "resetFailedOrAndOutdatedResults"
        )
        val iterator = tasks.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val id = entry.key
            val task = entry.value
            // Running tasks are kept and only finished ones are judged. For example, a finished
            // task whose cache record exists but is not updated is dropped, so the next
            // loadWeather for that id is accepted.
            if (!task.isFinished) continue
            if (isFailed(id)) {
                iterator.remove()
                DebugLog.logDebugFormatted(
                    "WeatherLoadController",
                    "removing: %s",
                    id
                )
                continue
            }
            val record = getCacheRecord(id)
            if (record == null || !record.isUpdated) {
                iterator.remove()
                DebugLog.logDebugFormatted(
                    "WeatherLoadController",
                    "removing: %s",
                    id
                )
            }
        }
    }

    fun isFailed(locationId: String): Boolean {
        Utils.processWorkerQueue()
        val task = tasks[locationId] ?: return false
        // Failure is checked in two steps: first a finished unsuccessful task, then a cached
        // record that carries an error or has no weather loaded. A tracked id with no record yet
        // reports false.
        if (task.isFinished && !task.isSuccess) {
            return true
        }
        val record = getCacheRecord(locationId)
        return record != null && (record.error != null || !record.isWeatherLoaded)
    }

    fun getWeatherItem(locationId: String): Weather? {
        Utils.processWorkerQueue()
        val record = getCacheRecord(locationId)
        if (record != null) {
            // A missing record and a record without loaded weather both yield null.
            if (!record.isWeatherLoaded) return null
            val weatherRecord = record as CurrentWeatherRecord
            val weather = weatherRecord.weather
            val temperature =WeatherUtil.formatTemperature(weather, false)
            val info = LocationInfoCollection.geti()[locationId]
            Utils.assertNotNull(info, "Ouch!")
            // Day or night comes from the sun position at this location right now. A missing
            // LocationInfo fails the assertion, and then the !! throws.
            val isNight = isNight(DateUtil.currentTime(), info!!)
            val iconId = iconPicker.pickForDayTime(
                weather,
                isNight
            )
            // The icon is the default icon resource prefix with the picked icon id appended as
            // text.
            val icon = WidgetIconStyler.getDefaultIconRes(null) + iconId
            return Weather(temperature, icon, weatherRecord.isUpdated)
        }
        return null
    }

    private fun getCacheRecord(locationId: String): WeatherCacheRecord? {
        val model =YoHost.getInstance().model
        val request = model.locationManager.createWeatherRequest(
            locationId,
            "current"
        )
        val localCache =WeatherManager.geti().cache
        return localCache.getRecord(request, false)
    }

    fun removeWeather(locationId: String) {
        DebugLog.logDebugTagged(
            "WeatherLoadController",
            "removeWeather: $locationId"
        )
        val task = tasks.remove(locationId)
        if (task != null) {
            // The entry is removed before listeners are notified; because the id is then
            // untracked, onWeatherTaskFinished will not dispatch locationIdSignal.
            task.onFinishSignal.dispatchEmpty()
        }
    }

    fun loadWeather(locationId: String) {
        Utils.processWorkerQueue()
        DebugLog.logDebugTagged(
            "WeatherLoadController",
            "loadWeather: $locationId"
        )
        Utils.assertFalse(
            tasks.containsKey(locationId),
            "Already loaded"
        )
        // The assertion flags a duplicate, and this return also ignores the duplicate when the
        // assertion does not stop execution.
        if (tasks.containsKey(locationId)) return
        val model = YoHost.getInstance().model
        val request = model.locationManager.createWeatherRequest(
            locationId,
            "current"
        )
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        task.onFinishSignal.addOnce(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                onWeatherTaskFinished(task)
            }
        })
        // Registered before the task is queued, so isLoading reports true from this point on.
        tasks[locationId] = task
        val loader: TaskQueue = this.loader ?: TaskQueue(3)
        loader.add(task)
        // A newly created queue still has to be started
        if (this.loader == null) {
            loader.onFinishSignal.addOnce(object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    onAllTasksFinished()
                }
            })
            this.loader = loader
            loader.start()
        }
    }

    private fun onAllTasksFinished() {
        DebugLog.logDebugTagged(
            "WeatherLoadController",
            "onAllTasksFinished"
        )
        // Forgetting the finished queue makes the next loadWeather build and start a fresh one.
        loader = null
    }

    private fun onWeatherTaskFinished(task: WeatherLoadTask) {
        Utils.processWorkerQueue()
        val request = task.request
        val locationId = request.locationId
        DebugLog.logDebugTagged(
            "WeatherLoadController",
            "onWeatherTaskFinished: " + locationId + ", success=" + task.isSuccess
        )
        // Ids removed through removeWeather or resetFailedOrOutdated are not reported.
        if (tasks.containsKey(locationId)) {
            locationIdSignal.dispatch(locationId)
        }
    }

    private fun isNight(time: Long, info: LocationInfo): Boolean {
        val computer = sunMoonComputer
        computer.setTime(time)
        val state = computer.getSunPosition(info.earthPosition)
        // A negative sun elevation counts as night: an elevation of -2 is night, while 0 or above
        // is day.
        return state.elevation < 0
    }

}
