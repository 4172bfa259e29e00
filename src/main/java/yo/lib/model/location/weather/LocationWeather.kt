/*
 * Combines the current and forecast weather of one location into one source of change events and
 * one load task. Changes from either part set a flag on a shared pending LocationWeatherDelta, and
 * apply() sends that delta on onChange. Load tasks from both parts are merged into one
 * CompositeTask, which is announced on onNewTask when it starts. Most calls check the task
 * runner's thread, but the delta methods check the location's thread controller.
 */
package yo.lib.model.location.weather

import rs.lib.SystemContext
import rs.lib.util3.Logger
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.CompositeTask
import rs.lib.l.task.NewTaskEvent
import rs.lib.l.task.Task2
import rs.lib.signal.SignalEvent
import rs.lib.signal.Signal
import yo.lib.model.location.Location
import yo.lib.model.location.LocationInfoDelta

class LocationWeather(private val location: Location) {
    var onChange: Signal<Event> = Signal()
    var onNewTask: Signal<Event> = Signal()
    @JvmField
    var current: CurrentWeather
    @JvmField
    var forecast: ForecastWeather

    private val onCurrentTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            handleWeatherLoadTaskLaunch((e as NewTaskEvent).targetTask)
        }
    }

    private val onCurrentChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // requestDelta() creates the pending delta if there is none, so apply() always has
            // something to send here.
            requestDelta().current = true
            apply()
        }
    }

    private val onForecastTaskLaunch = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            handleWeatherLoadTaskLaunch((e as NewTaskEvent).targetTask)
        }
    }

    private val onForecastChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            requestDelta().forecast = true
            apply()
        }
    }

    private val myWeatherUpdateWatcher: CompositeTask = CompositeTask()

    private var myDelta: LocationWeatherDelta? = null

    var weatherTask: CompositeTask? = null

    init {
        current = CurrentWeather(location)
        forecast = ForecastWeather(location)
        current.onNewTask.add(onCurrentTaskLaunch)
        current.onChange.add(onCurrentChange)

        forecast = ForecastWeather(location)
        forecast.onNewTask.add(onForecastTaskLaunch)
        forecast.onChange.add(onForecastChange)

        myWeatherUpdateWatcher.name = "WeatherReady"
        myWeatherUpdateWatcher.setWatcher(true)
    }

    fun dispose() {
        current.onNewTask.remove(onCurrentTaskLaunch)
        current.onChange.remove(onCurrentChange)
        current.dispose()

        forecast.onNewTask.remove(onForecastTaskLaunch)
        forecast.onChange.remove(onForecastChange)
        forecast.dispose()

        // The cancel is posted, so it runs later on the task runner's thread and reads weatherTask
        // at that moment.
        SystemContext.getInstance().taskRunner.post {
            val task = weatherTask
            if (task != null && task.isRunning) {
                task.cancel()
            }
        }
    }

    fun locationSelected() {
        SystemContext.getInstance().taskRunner.checkThread()
        current.locationChange()
        forecast.locationChange()
    }


    fun locationInfoChange(delta: LocationInfoDelta) {
        SystemContext.getInstance().taskRunner.checkThread()
        // Returns only when the delta is partial and marked as a landscape change. For example,
        // all=false with landscape=true skips the reload, while all=true reloads even if landscape
        // is set.
        if (!delta.all && delta.landscape) return
        current.locationChange()
        forecast.locationChange()
    }

    fun weatherUpdateStart(task: Task2) {
        SystemContext.getInstance().taskRunner.checkThread()
        myWeatherUpdateWatcher.add(task)
    }

    fun handleWeatherLoadTaskLaunch(loadTask: Task2) {
        SystemContext.getInstance().taskRunner.checkThread()
        Logger.debug("LocationWeather.handleWeatherLoadTaskLaunch(), task=" + loadTask)
        // Creates the composite the first time it is needed and reuses it until onFinish clears
        // the field.
        val weatherTask = if (weatherTask == null) CompositeTask().also { weatherTask = it.apply { label = "Location Weather load"; name = label } } else weatherTask

        // If the composite has already finished, loadTask is neither added nor started here.
        if (weatherTask!!.isFinished) return

        weatherTask.add(loadTask, true, null)

        // A running composite already has its listeners attached and has already started, so
        // adding the task is enough.
        if (weatherTask.isRunning) return
        // Captured in a local so the listeners keep working on this composite after the field is
        // reset.
        val task = weatherTask
        val onStart = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                val event = NewTaskEvent(task)
                onNewTask.dispatch(event)
            }
        }

        val onFinish = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                task.onStartSignal.remove(onStart)
                task.onFinishSignal.remove(this)
                // Clearing the field lets the next launched load task start a new composite.
                this@LocationWeather.weatherTask = null
            }
        }
        weatherTask.onStartSignal.addOnce(onStart)
        weatherTask.onFinishSignal.addOnce(onFinish)


        weatherTask.start()
    }

    fun loadWeather(force: Boolean) {
        SystemContext.getInstance().taskRunner.checkThread()
        current.loadWeather(force)
        forecast.loadWeather(force)
    }

    fun requestDelta(): LocationWeatherDelta {
        location.threadController.checkThread()
        // A single delta collects flags from several changes until apply() consumes it.
        val delta = if (myDelta != null) myDelta!! else LocationWeatherDelta().also { myDelta = it }
        return delta
    }

    fun apply() {
        location.threadController.checkThread()
        val delta = myDelta ?: return
        val event = SignalEvent("change", delta)
        // The delta is cleared before dispatch, so a listener that calls requestDelta() during
        // dispatch gets a new delta and does not change the one being sent.
        myDelta = null
        onChange.dispatch(event)

    }

    /**
     * Returns null when no change is pending.
     */
    val delta: LocationWeatherDelta?
        get() {
            location.threadController.checkThread()
            return myDelta
        }
}
