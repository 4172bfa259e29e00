/*
 * Tracks the location chosen for one client item and mirrors it across two threads. select() and
 * the location manager listener resolve the id on the system task runner and look up its info in
 * LocationInfoCollection. They seal that info, copying it first when the controller is another
 * thread, and post it to the thread controller. There it is wrapped in a fresh LocationInfo, flags
 * are set on a LocationDelta, and apply() is called. apply() dispatches the gathered delta on
 * onChange as one event and clears it, so weather, info and selection changes between calls share
 * one event.
 */
package yo.lib.model.location

import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import rs.lib.SystemContext
import rs.lib.astro.DayTimeCalculator
import rs.lib.core.RsRunnable
import rs.lib.core.deferred.Controller
import rs.lib.core.deferred.ControllerRegistry
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.signal.SignalEvent
import rs.lib.signal.Signal
import rs.lib.util.Utils
import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.location.weather.LocationWeatherDelta

/**
 * Holds the location shown for one client item. The main* fields are owned by the system task
 * runner, and the rest by the thread controller captured at construction. Each getter checks that it
 * runs on its owner's thread.
 */
class Location(locationManager: LocationManager, @JvmField val clientItem: String) {
    var isGeoLocation = false
        get() {
            // Read on the controller thread; it is written only inside the blocks posted by
            // select() and onLocationManagerChange.
            threadController.flush()
            return field
        }
        private set(value) {
            field = value
        }
    /**
     * Computed on the task-runner side: true only when mainId is ID_HOME and the manager has
     * geolocation enabled.
     */
    var isMainGeoLocation = false
        get() {
            SystemContext.getInstance().taskRunner.flush()
            return field
        }
        private set(value) {
            field = value
        }
    /**
     * Displayed location for the corresponding client item. Set after select()
     */
    var id: String? = null
        get() {
            threadController.flush()
            return field
        }
        private set(value) {
            field = value
        }
    /**
     * Resolved location id which Info represents
     */
    var resolvedId: String? = null
        get() {
            threadController.flush()
            return field
        }
        private set(value) {
            field = value
        }
    var isDisposed = false
    /**
     * Resolved location info
     */
    var info: LocationInfo? = null
        get() {
            threadController.flush()
            return field
        }
        private set(value) {
            field = value
        }
    var isStubLocation = false
        get() {
            threadController.flush()
            return field
        }
        private set(locationIsStub) {
            field = locationIsStub
        }

    var mainInfo: LocationInfo? = null
        get() {
            SystemContext.getInstance().taskRunner.flush()
            return field
        }
        private set(value) {
            field = value
        }

    /**
     * Normalized form of the id passed to select(); onLocationManagerChange resolves it again when
     * the manager reports a home change.
     */
    var mainId: String? = null
        get() {
            SystemContext.getInstance().taskRunner.flush()
            return field
        }
        private set

    /**
     * Changes gathered since the last apply(); null means nothing is pending, and apply() then
     * returns without dispatching.
     */
    private var myDelta: LocationDelta? = null
    @JvmField
    val weather: LocationWeather
    /**
     * True while subscribed to locationManager.onChange, which select() arranges only when the raw
     * selected id equals ID_HOME.
     */
    private var myIsListeningHomeChange = false
    @JvmField
    val name: String = clientItem
    @JvmField
    val onChange = Signal<Event>()
    val locationManager: LocationManager = locationManager
    /**
     * Season of the manager's geolocation info, captured when the selection or home change was
     * computed.
     */
    private var geoLocationSeasonId: String? = null
    /**
     * Captured from the constructing thread; construction throws NullPointerException when no
     * controller is registered there.
     */
    val threadController: Controller = ControllerRegistry.getCurrent()
        ?: throw NullPointerException("threadController is null")

    /**
     * Compares the displayed id, not mainId, so it turns true only after the posted selection
     * block has run.
     */
    val isHome: Boolean
        get() = Utils.areEqual(ID_HOME, id)

    val mainResolvedId: String?
        get() {
            SystemContext.getInstance().taskRunner.flush()
            return mainInfo?.id
        }

    /**
     * Created on demand so callers can set flags directly; apply() hands the instance to listeners
     * and drops it.
     */
    val delta: LocationDelta
        get() = myDelta ?: LocationDelta().also { myDelta = it }

    /**
     * Prefers the geolocation season only while isGeoLocation is true; if that season is null, it
     * falls back to info's season.
     */
    val seasonId: String?
        get() {
            threadController.flush()
            if (isGeoLocation) {
                geoLocationSeasonId?.let {
                    return it
                }
            }

            return info?.seasonId
        }

    val sunMoonStateComputer: DayTimeCalculator by lazy {
        DayTimeCalculator()
    }

    init {
        this.weather = LocationWeather(this)
    }

    /**
     * isDisposed is set first so blocks already posted by select() or the listeners return without
     * touching state.
     */
    fun dispose() {
        threadController.flush()
        isDisposed = true
        weather.onChange.remove(onWeatherChange)
        weather.dispose()

        // listeners are removed asynchronously on the system task runner
        SystemContext.getInstance().taskRunner.postNextFrame {
            mainInfo?.onChange?.remove(onMainInfoChange)
            if (myIsListeningHomeChange) {
                locationManager.onChange.remove(onLocationManagerChange)
            }
        }
    }

    /**
     * Same as the two-argument form with a callback that does nothing.
     */
    fun select(locationId: String) {
        select(locationId, object : RsRunnable {
            override fun run() {
                // do nothing
            }
        })
    }

    fun select(locationId: String, callback: RsRunnable) {
        SystemContext.getInstance().taskRunner.flush()

        mainId = LocationUtil.normalizeId(locationId)
        val resolvedId = locationManager.resolveId(mainId)
        if (resolvedId == null) {
            throw RuntimeException("resolvedId is null")
        }

        // mainId is already updated here; a missing info throws after recording both ids when
        // Fabric is initialized, and otherwise returns silently.
        var info = LocationInfoCollection.geti()[resolvedId]
        if (info == null) {
            if (Fabric.isInitialized()) {
                Crashlytics.setString("id", mainId)
                Crashlytics.setString("sentResolvedId", resolvedId)
                throw IllegalStateException("mainInfo missing")
            }
            return
        }
        // These values are read on the task-runner side and carried into the posted block, which
        // applies them on the controller thread.
        val isMainGeoLocation = ID_HOME == mainId && locationManager.isGeoLocationEnabled
        this.isMainGeoLocation = isMainGeoLocation
        val locationIsStub = locationManager.fixedHomeId == null
        val geoLocationInfo = locationManager.geoLocationInfo
        val geoLocationSeasonId = geoLocationInfo.seasonId
        // An incomplete info throws here, after mainId and isMainGeoLocation have already changed.
        if (!info.isComplete()) throw IllegalStateException("Location.select(), mainInfo is incomplete, id=$resolvedId, skipped")

        // Moves the change subscription from the previous main info to the new one, so only the
        // current one feeds onMainInfoChange.
        mainInfo?.onChange?.remove(onMainInfoChange)
        mainInfo = info
        mainInfo?.onChange?.add(onMainInfoChange)
        // Uses the raw locationId, not mainId; only a change of state subscribes or unsubscribes,
        // so the manager listener is never added twice.
        val isListeningHomeChange = ID_HOME == locationId
        if (myIsListeningHomeChange != isListeningHomeChange) {
            myIsListeningHomeChange = isListeningHomeChange
            if (isListeningHomeChange) {
                locationManager.onChange.add(onLocationManagerChange)
            } else {
                locationManager.onChange.remove(onLocationManagerChange)
            }
        }
        var sentInfo = info
        // If the target controller runs on another thread, a copy is sealed so the main-side
        // instance stays mutable. Otherwise the same instance is sealed and shared.
        if (!threadController.isCurrentThread) {
            sentInfo = sentInfo.copy()
        }
        sentInfo.seal()
        threadController.postNextFrame {
            // A disposed location, or reselecting the id already displayed, still runs the
            // callback but changes no state and sends no event.
            if (isDisposed) {
                callback.run()
                return@postNextFrame
            }

            if (Utils.areEqual(this.id, locationId)) {
                callback.run()
                return@postNextFrame
            }

            this.id = locationId
            this.resolvedId = resolvedId

            // No info means nothing has been installed yet, so the weather listener is added on
            // the first installation.
            if (this.info == null) {
                weather.onChange.add(onWeatherChange)
            }

            // Installs a new LocationInfo built from an empty ServerLocationInfo and filled from
            // the sealed content, rather than installing sentInfo itself.
            val finalInfo = LocationInfo(ServerLocationInfo())
            finalInfo.setContent(sentInfo)
            this.info = finalInfo
            this.isGeoLocation = isMainGeoLocation
            isStubLocation = locationIsStub
            this.geoLocationSeasonId = geoLocationSeasonId

            // all and switched mark a full refresh caused by a new selection; apply() sends them
            // as one change event.
            delta.all = true
            delta.switched = true
            apply()

            callback.run()
        }

        // Runs at once on the calling side, before the posted block has updated id or info.
        weather.locationSelected()
    }

    /**
     * Marks the info flag and dispatches straight away through apply().
     */
    fun infoChange() {
        threadController.flush()
        delta.info = true
        apply()
    }

    fun apply() {
        threadController.flush()
        if (myDelta == null) {
            return
        }

        val event = SignalEvent(Event.Companion!!.change, myDelta)
        // Cleared before dispatch, so a listener that touches delta starts a new batch instead of
        // changing the event being sent.
        myDelta = null
        onChange.dispatch(event)
    }

    private val onMainInfoChange = EventListener<Event> { event ->
        SystemContext.getInstance().taskRunner.flush()

        // The event data is expected to be a LocationInfoDelta; any other type fails the cast.
        val delta = (event as SignalEvent).data as LocationInfoDelta
        if (this.isDisposed) {
            return@EventListener
        }

        var sentInfo = mainInfo
        if (sentInfo == null) throw IllegalStateException("myMainInfo is null")
        if (!this@Location.threadController.isCurrentThread) {
            sentInfo = sentInfo.copy()
        }
        sentInfo.seal()
        threadController.postNextFrame {
            if (isDisposed) {
                return@postNextFrame
            }

            // Copies the sealed main-side content into the existing info object instead of
            // replacing it, then reports it through infoChange().
            if (this.info != sentInfo) {
                info?.setContent(sentInfo)
            }
            infoChange()
        }

        // Weather gets the info delta on the task-runner side, independently of the posted update.
        weather.locationInfoChange(delta)
    }

    private val onLocationManagerChange = EventListener<SignalEvent> { event ->
        SystemContext.getInstance().taskRunner.flush()
        if (isDisposed) {
            return@EventListener
        }

        val delta = (event as SignalEvent).data as LocationManagerDelta
        // Only changes flagged all or home can alter what ID_HOME resolves to; other changes are
        // ignored.
        if (!delta.all && !delta.home) {
            return@EventListener
        }
        val resolvedId = locationManager.resolveId(mainId)
        var sentMainInfo = LocationInfoCollection.geti()[resolvedId]
        if (sentMainInfo == null) {
            throw RuntimeException("info is null, id=" + mainId + ", resolvedId=" + resolvedId)
        }

        // Moves the subscription when home now resolves to a different info object.
        if (mainInfo != sentMainInfo) {
            mainInfo?.onChange?.remove(onMainInfoChange)
            sentMainInfo.onChange.add(onMainInfoChange)
            mainInfo = sentMainInfo
        }

        // Example: mainId "#home" with geolocation turned off gives false, so seasonId stops
        // preferring the geolocation season.
        val newIsMainGeoLocation = ID_HOME == mainId && locationManager.isGeoLocationEnabled
        isMainGeoLocation = newIsMainGeoLocation
        val newLocationSeasonId = locationManager.geoLocationInfo.seasonId
        if (!threadController.isCurrentThread) {
            sentMainInfo = sentMainInfo.copy()
        }
        sentMainInfo.seal()

        threadController.postNextFrame {
            if (isDisposed) {
                return@postNextFrame
            }

            this.resolvedId = resolvedId

            val finalInfo = LocationInfo(ServerLocationInfo())
            finalInfo.setContent(sentMainInfo)
            info = finalInfo
            isGeoLocation = newIsMainGeoLocation
            geoLocationSeasonId = newLocationSeasonId

            // all plus home, instead of switched, tells listeners that home changed while the
            // selected id stayed the same.
            this@Location.delta.all = true
            this@Location.delta.home = true
            apply()
        }

        weather.locationSelected()
    }

    private val onWeatherChange = EventListener<Event> { event ->
        threadController.flush()

        val weatherDelta = (event as SignalEvent).data as LocationWeatherDelta
        var newWeatherDelta = weatherDelta
        // A pending weather delta is not merged field by field; it is replaced by one with all
        // set, so nothing is lost between apply() calls.
        if (delta.weather != null) {
            newWeatherDelta = LocationWeatherDelta()
            newWeatherDelta.all = true
        }
        delta.weather = newWeatherDelta
        apply()
    }

    /**
     * A sun below the horizon (negative elevation) counts as night; with no earth position in info
     * it returns false. Each call sets the time on the one shared lazy calculator.
     */
    fun isNightAtGmt(time: Long): Boolean {
        threadController.flush()
        val earthPosition = info?.earthPosition
        if (earthPosition != null) {
            val sunMoonState = sunMoonStateComputer
            sunMoonState.setTime(time)
            val sunDirection = sunMoonState.getSunPosition(earthPosition)
            return sunDirection.elevation < 0
        }
        return false
    }

    companion object {

        /**
         * Special id compared in select(), isHome and the manager listener; selecting it
         * subscribes to manager changes.
         */
        const val ID_HOME = "#home"
    }
}
