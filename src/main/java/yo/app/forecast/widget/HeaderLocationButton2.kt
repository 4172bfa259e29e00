/*
 * Shows the header's location button, with the selected location's title and region, a
 * geo-location arrow and, for one app role, a search icon, and turns touches on it into
 * press-listener dispatches. The constructor builds the button, subscribes to its motion events
 * and to stage resource changes, and posts a subscription to location-manager changes. Those
 * changes lead to updateLocation, which computes texts and arrow visibility and posts them to the
 * header's thread controller to be applied with colors. Dispose raises a flag that every posted
 * update checks, so late tasks do nothing.
 */
package yo.app.forecast.widget

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import rs.lib.DebugLog
import rs.lib.DeviceConfig
import rs.lib.SystemContext
import rs.lib.util2.ActivityLauncher
import rs.lib.calendar.Strings
import rs.lib.core.RsRunnable
import rs.lib.core.deferred.Controller
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.view.StageView
import rs.lib.gl.control.HighlightSkin
import rs.lib.texture.RsMotionEvent
import rs.lib.texture.TexturedShape
import rs.lib.signal.Signal
import rs.lib.signal.SignalEvent
import rs.lib.util.Utils
import yo.app.AppCore
import yo.host.YoHost
import yo.lib.gl.GlobalAssets
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection

class HeaderLocationButton2 constructor(private val app: AppCore, private val header: HeaderParent) {

    private var motionListener: EventListener<Event>
    private var skinListener: EventListener<Event>
    /**
     * Set only by dispose; scheduleUpdate, updateLocation and the posted apply step each check it
     * and skip their work once it is set.
     */
    private var disposed = false
    @JvmField
    var pressListeners: Signal<*> = Signal<Any?>()
    private var threadController: Controller
    private val locationListener: EventListener<SignalEvent>
    val button: HeaderLocationButton
    /**
     * True between showInitialSearch and the next tap; fireClick then calls hideInitialSearch and
     * clears it.
     */
    private var highlighted = false
    private val geoArrow: TexturedShape
    private var searchIcon: TexturedShape? = null

    init {

        motionListener = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                onMotion(e as RsMotionEvent)
            }
        }

        skinListener = object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                updateColors()
            }
        }

        locationListener = object : EventListener<SignalEvent> {
            override fun onEvent(e: SignalEvent?) {
                updateLocation()
            }
        }
        // Text and icon changes are posted to this controller, so they reach the button on the
        // header's thread.
        this.threadController = header.threadController
        val view = app.view
        val stageView = view.getStage().getResourceManager()
        val scaleFactor = stageView.scaleFactor
        var spriteTree = GlobalAssets.getInstance().spriteTree


        button = HeaderLocationButton(header)
        button.name = "location-button"
        button.isInteractive = true
        button.supportsRtl = true

        val dp = 14
        // Phone padding is (2 + 14 + 20) = 36 units times the scale factor, tablet padding is 52
        // units; with scaleFactor 2 that gives 72 or 104, and toInt drops any fraction, so 1.33 ×
        // 36 = 47.88 becomes 47.
        val left = if (DeviceConfig.tabletLayout) (2 + 50) * scaleFactor else (2 + dp + 20) * scaleFactor
        button.paddingLeft = left.toInt().toFloat()

        geoArrow = TexturedShape(spriteTree.getTexture("geo-location-arrow"))
        button.geoLocationIcon = geoArrow
        button.addChild(geoArrow)
        // The placeholder stays until the first posted update replaces the primary text.
        this.button.setOverrideText("?")


        // The search icon is created only when the app role equals 1; otherwise searchIcon stays
        // null and the icon updates in updateColors are skipped.
        if (app.role == 1) {
            this.searchIcon = TexturedShape(spriteTree.getTexture("search"))
            searchIcon?.let {
                button.addChild(it)
                button.searchIcon = it
            }
        }

        button.onMotion.add(motionListener)
        // Any change to the stage resources re-runs updateColors.
        stageView.changed.add(skinListener)

        val systemContext = SystemContext.getInstance()
        val runner = systemContext.taskRunner
        runner.post {
            YoHost.getInstance().model.locationManager.onChange.add(locationListener)
        }
        scheduleUpdate()
    }

    /**
     * Listener removal mirrors the constructor: motion and skin listeners are removed directly,
     * the location listener through the same task runner it was added on.
     */
    fun dispose() {
        disposed = true
        button.onMotion.remove(motionListener)
        val view = app.view
        view.getStage().getResourceManager().changed.remove(skinListener)
        val systemContext = SystemContext.getInstance()
        val runner = systemContext.taskRunner
        runner.post {
            YoHost.getInstance().model.locationManager.onChange.remove(locationListener)
        }
    }

    /**
     * Down presses the button, move keeps it pressed only while the pointer is over it, and up
     * finishes the gesture; no event does anything while the button is not interactive.
     */
    fun onMotion(e: RsMotionEvent) {
        if (!button.isInteractive) {
            return
        }
        if (e.isDown()) {
            pressButton()
            return
        }
        if (e.isMove()) {
            updatePressed()
            return
        }
        if (e.isUp()) {
            handleRelease(e)
        }
    }

    private fun pressButton() {
        button.setPressed(true)
    }

    private fun updatePressed() {
        button.setPressed(button.isHit)
    }

    /**
     * The press state is cleared first, so even a release outside the button or a cancel leaves it
     * unpressed; only a non-cancelled release over the button fires a click.
     */
    private fun handleRelease(e: RsMotionEvent) {
        button.setPressed(false)
        if (!button.isHit) {
            return
        }
        if (e.isCancel()) {
            return
        }
        fireClick()
    }

    private fun scheduleUpdate() {
        SystemContext.getInstance().taskRunner.post {
            if (disposed) {
                return@post
            }
            updateLocation()
        }
    }

    private fun updateLocation() {
        if (disposed) {
            return
        }
        val model = YoHost.getInstance().model
        val manager = model.locationManager
        // nothing is selected before a first home: the screen shows "#home"
        val fixedLocationId = manager.getSelectedId() ?: "#home"
        val originalLocationId = fixedLocationId
        val resolvedLocationId = manager.resolveId(fixedLocationId)
        // A resolved id with no stored info is treated as fatal and throws, naming both the
        // selected and the resolved id.
        val info = LocationInfoCollection.geti().get(resolvedLocationId) ?: throw RuntimeException("info missing for locationId=" + fixedLocationId + ", resolvedId=" + resolvedLocationId)
        // True when ACCESS_FINE_LOCATION is granted, and always true below Android M, where no
        // runtime check is made.
        val permissionError = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) (app.context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) else true

        val homeSelected = "#home" == originalLocationId
        // The arrow shows only when all four hold: home is selected, geo-location is enabled, the
        // location service is on and the permission value above is true.
        val isGeoLocation = if (homeSelected && manager.isGeoLocationEnabled()) ActivityLauncher.isLocationServiceEnabled(SystemContext.getInstance().context) && permissionError else false
        val fixedHomeId = manager.getFixedHomeId()
        var regionText = info.formatSubtitle()
        val remoteConfig = YoHost.getInstance().remoteConfigController

        // For the geo-located home the region is hidden unless enabled in settings, and always for administrative districts
        if (homeSelected && manager.isGeoLocationEnabled()) {
            val showRegionInHeader = remoteConfig.getConfigBoolean("show_region_in_header")
            // Example: with the flag on, a district whose feature code is ADM2 still has its
            // region hidden, while a district with a code that is neither PPLX nor starts with ADM
            // keeps it.
            val needRegion = if (!showRegionInHeader) true else {
                val serverInfo = info.getServerInfo()
                serverInfo.isDistrict() && isAdministrativeFeature(info)
            }
            if (needRegion) {
                regionText = null
            }
        }

        var titleText = info.formatTitle()
        if (titleText == null) {
            DebugLog.analyticsAssert2("HeaderLocationButton, title is null", "id=" + info.getId() + ", name=" + info.getName())
            titleText = ""
        }

        // Without a fixed home, the prompt text replaces any title and the region is dropped,
        // whatever was computed above.
        if (fixedHomeId == null) {
            titleText = Strings.get("Tap to search for a location")
            regionText = null
        }
        val finalIsGeoLocation = isGeoLocation
        val title = titleText
        val region = regionText

        // The texts are applied on the header's thread
        this.threadController.post {
                // The dispose check is repeated here because this runs later, on another thread,
                // after the values were captured.
                if (disposed) {
                    return@post
                }
                geoArrow.isVisible = finalIsGeoLocation
                button.setPrimaryText(title)
                button.setSecondaryText(region)
                updateColors()
                button.invalidate()
                header.invalidate()

        }
    }

    /**
     * Returns early while the button is not attached to a stage, because the color and alpha come
     * from that stage's resources.
     */
    private fun updateColors() {
        val stage = button.stage
        var stageView: StageView
        if (stage != null) {
            stageView = stage.resourceManager
        } else {
            return
        }

        button.updateColors()

        val color = stageView.getIntParam("color")
        val alpha = stageView.getFloatParam("alpha")
        geoArrow.setColor(color)
        // The arrow is kept dimmer than the text: stage alpha 1.0 gives 0.7, and 0.5 gives 0.35,
        // while the search icon takes the full stage alpha.
        geoArrow.alpha = .7f * alpha

        searchIcon?.setColor(color)
        searchIcon?.alpha = alpha
    }

    /**
     * Logs an analytics event, highlights the button through its default skin, which must be a
     * HighlightSkin, and schedules a refresh.
     */
    fun showInitialSearch() {
        val bundle = Bundle()
        SystemContext.getInstance().firebaseAnalytics.logEvent("enter_initial_search", bundle)
        this.highlighted = true
        val skin = button.getDefaultSkin() as HighlightSkin
        skin.highlight()
        scheduleUpdate()
    }

    private fun hideInitialSearch() {
        val bundle = Bundle()
        SystemContext.getInstance().firebaseAnalytics.logEvent("exit_initial_search", bundle)
        // The exit event is already logged before this check; fireClick calls this only when
        // highlighted is true.
        if (!highlighted) {
            DebugLog.logSevere("Not in highlight state")
            return
        }
        this.highlighted = false
        val skin = button.getDefaultSkin() as HighlightSkin
        skin.unhighlight()
        scheduleUpdate()
    }

    private fun fireClick() {
        if (this.highlighted) {
            hideInitialSearch()
        }
        (this.pressListeners as Signal<Any?>).dispatch(null)
    }

    /**
     * A code of exactly PPLX, or one starting with ADM such as ADM1, counts; a code containing ADM
     * later, such as XADM, does not, and a null code is false.
     */
    private fun isAdministrativeFeature(info: LocationInfo): Boolean {
        val serverInfo = info.getServerInfo()
        val code = serverInfo.getFeatureCode()
        if (code != null) {
            return Utils.areEqual(code, "PPLX") || code.indexOf("ADM") == 0

        }
        return false
    }
}
