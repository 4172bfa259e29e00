/*
 * Shows the selected location's name in a horizontal bar, with an optional geo-arrow icon and
 * search icon, and turns taps and key actions into a signal. While the bar is on a stage, it
 * listens for resource changes, motion events and location-manager changes, and removes all three
 * listeners when it leaves the stage. Location lookups run on the task runner. The resulting text
 * and icon visibility are then applied on the thread controller, followed by a color refresh and
 * relayout. animateToY slides the bar vertically, and highlight state is cleared on the next
 * action.
 */
package yo.app.forecast.widget

import android.view.KeyEvent
import rs.lib.DebugLog
import rs.lib.SystemContext
import rs.lib.animation.PropertyAnimator
import rs.lib.calendar.Strings
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.gl.control.HighlightSkin
import rs.lib.gl.control.LayoutContainer
import rs.lib.gl.control.SkinnedContainer
import rs.lib.gl.control.layout.HorizontalLayout
import rs.lib.texture.RsKeyEvent
import rs.lib.texture.RsMotionEvent
import rs.lib.texture.TexturedShape
import rs.lib.texture.text.TextField
import rs.lib.signal.Signal
import rs.lib.signal.SignalEvent
import rs.lib.util.Utils
import yo.app.AppCore
import yo.host.YoHost
import yo.lib.gl.GlobalAssets
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.repository.Options

class LocationBar(myApp: AppCore) : SkinnedContainer(createContent()) {
    @JvmField
    var tweens = Signal<Any?>()
    private var searchIcon: TexturedShape? = null
    private var yAnimation: PropertyAnimator? = null
    /**
     * NaN never equals any float, so the first animateToY call always passes the early-return
     * check.
     */
    private var targetY: Float = Float.NaN
    private val arrowIcon: TexturedShape
    /**
     * updateColors reads these keys with !! while unfocused, so both keys must be set before
     * colors refresh on an unfocused bar.
     */
    private var unfocusedAlphaKey: String? = null
    private var unfocusedColorKey: String? = null
    private val colorUpdateListener = EventListener<Event> { updateColors() }
    private var highlighted = false
    val label: TextField

    private val motionListener = EventListener<Event> { event ->
        val motion = event as RsMotionEvent
        // While the bar is not interactive, motion is ignored, so it never enters the pressed
        // state.
        if (!isInteractive) {
            return@EventListener
        }
        when {
            motion.isDown -> pressStart()
            // During a move, pressed tracks whether the pointer is still over the bar, so sliding
            // off removes the pressed look.
            motion.isMove -> pressUpdate()
            motion.isUp -> pressEnd()
        }
    }

    /**
     * Changing focus re-applies colors: focused is opaque white, and unfocused uses the keyed
     * resource parameters.
     */
    override var isFocused: Boolean
        get() = super.isFocused
        set(focused) {
            super.isFocused = focused
            updateColors()
        }

    init {
        isInteractive = true
        isFocusable = true
        val atlas = GlobalAssets.getInstance().atlas
        val view = myApp.view
        val msv = view.stage.resourceManager
        val scale = msv.scaleFactor
        val layout = (content as LayoutContainer).layoutAlgorithm as HorizontalLayout
        layout.setGap(8f * scale)
        val padding = 16f * scale
        layout.setPaddingLeft(padding)
        layout.setPaddingRight(padding)
        arrowIcon = TexturedShape(atlas.getTexture("geo-location-arrow"))
        content.addChild(arrowIcon)
        val placeLabelFormat = msv.owner!!.secondSlot
        label = TextField(placeLabelFormat)
        label.text = "?"
        // The width cap scales like the gap and padding, for example 650 at scale 2.
        label.maxWidth = 325f * scale
        invalidateAll()
        content.addChild(label)

        // When role is 2, searchIcon stays null, which is why every later use goes through ?.
        if (myApp.role != 2) {
            searchIcon = TexturedShape(atlas.getTexture("search"))
            searchIcon?.let { content.addChild(it) }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        stage!!.resourceManager.changed.add(colorUpdateListener)
        onMotion.add(motionListener)
        val taskRunner = SystemContext.getInstance().taskRunner
        // Registration here and removal in doStageRemoved are both posted to the task runner, so
        // they run in queue order.
        taskRunner.post { YoHost.getInstance().model.locationManager.onChange.add(locationChangeListener) }
    }

    override fun doAfterChildrenAdded() {
        if (stage == null) {
            throw IllegalStateException("stage is null")
        }
        // Queues the first label fill once children exist; it requires a stage.
        scheduleLocationUpdate()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        stage!!.resourceManager.changed.remove(colorUpdateListener)
        onMotion.remove(motionListener)
        val taskRunner = SystemContext.getInstance().taskRunner
        taskRunner.post { YoHost.getInstance().model.locationManager.onChange.remove(locationChangeListener) }
    }

    private fun pressStart() {
        isPressed = true
    }

    private fun pressUpdate() {
        isPressed = isHit
    }

    private fun pressEnd() {
        isPressed = false
        // A release outside the bar ends the press without triggering the action.
        if (!isHit) return
        performAction()
    }

    override fun doKeyAction(e: RsKeyEvent) {
        performAction()
        e.consumed = true
    }

    override fun doKeyEvent(e: RsKeyEvent) {
        if (e.keyEvent.action == KeyEvent.ACTION_DOWN) {
            if (e.keyEvent.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Only the first DPAD-left press clears the event hub's deactivated state and is
                // consumed; held repeats pass through.
                if (e.keyEvent.repeatCount == 0) {
                    val eventHub = stage!!.resourceManager.eventHub!!
                    eventHub.clearDeactivated()
                    e.consumed = true
                }
            }
        }
    }

    private fun scheduleLocationUpdate() {
        val taskRunner = SystemContext.getInstance().taskRunner
        taskRunner.post {
            // The bar may be disposed between posting and running, so a stale task does nothing.
            if (isDisposed) {
                return@post
            }
            updateLocationInfo()
        }
    }

    private fun updateLocationInfo() {
        val locationManager = YoHost.getInstance().model.locationManager
        val id = locationManager.selectedId
        val resolvedId = locationManager.resolveId(id)
        val cityId = locationManager.resolveCityId(id)
        // Looks up by city id first, then by resolved id. Each miss is logged with an options
        // dump, and if both miss, the name becomes "?".
        var info = LocationInfoCollection.geti().get(cityId)
        if (info == null) {
            val error = RuntimeException("info missing for cityId=$cityId, options...\n${Options.getRead().toString()}")
            com.crashlytics.android.Crashlytics.logException(error)
            info = LocationInfoCollection.geti().get(resolvedId)
        }
        val name: String
        if (info != null) {
            name = info.name
        } else {
            val error = RuntimeException("info missing for cityId=$cityId, options...\n${Options.getRead().toString()}")
            com.crashlytics.android.Crashlytics.logException(error)
            name = "?"
        }
        // These are captured on the lookup thread, so the posted UI block uses this snapshot
        // rather than reading the manager again.
        val fixedHomeId = locationManager.fixedHomeId
        val geoHome = locationManager.isGeoLocationEnabled && "#home" == id

        threadController.post {
            if (this.isDisposed) {
                return@post
            }

            var text: String? = name
            // With no fixed home id, an interactive bar shows the search prompt instead of the
            // name, while a non-interactive bar still shows the name.
            if (fixedHomeId == null) {
                if (this.isInteractive) {
                    text = Strings.get("Tap to search for a location")
                }
            }
            this.label.text = text
            // The arrow shows only when geo location is enabled and the selected id is "#home".
            this.arrowIcon.isVisible = geoHome
            this.searchIcon?.isVisible = this.isInteractive

            updateColors()
            this.content.invalidate()
            // Label text and icon visibility change the content size, so both levels are
            // invalidated before apply relayouts.
            this.invalidateAll()
            this.apply()
        }
    }

    private fun updateColors() {
        val rm = stage!!.resourceManager
        val color: Int = if (myIsFocused) 0xffffff else rm.getIntParam(unfocusedColorKey!!)
        val alpha: Float = (if (myIsFocused) 1f else rm.getFloatParam(unfocusedAlphaKey!!))
        label.color = color
        label.alpha = alpha
        arrowIcon.color = color
        arrowIcon.alpha = alpha
        searchIcon?.let {
            it.color = color
            it.alpha = alpha
        }
    }


    private fun performAction() {
        if (highlighted) {
            unhighlight()
        }
        tweens.dispatch(null)
    }


    fun animateToY(y: Float) {
        if (targetY == y) return
        targetY = y
        var animator = yAnimation
        // The first call jumps straight to y and only creates the 250 ms animator. Later calls
        // animate, for example animateToY(40) then animateToY(80) slides from 40.
        if (animator == null) {
            this.y = y
            animator = PropertyAnimator.create(this, "y")
            animator.duration = 250
            yAnimation = animator
            return
        }
        animator.setFloatValues(y)
        // A running animation is cancelled so the restart heads to the new target.
        if (animator.isRunning) {
            animator.cancel()
        }
        animator.start()
    }

    fun setUnfocusedAlphaKey(key: String?) {
        // Changing the key does not refresh colors here; it takes effect at the next updateColors.
        if (Utils.areEqual(this.unfocusedAlphaKey, key)) return
        this.unfocusedAlphaKey = key
    }

    fun setUnfocusedColorKey(key: String?) {
        if (Utils.areEqual(this.unfocusedColorKey, key)) return
        this.unfocusedColorKey = key
    }


    override fun isInteractive(): Boolean {
        return super.isInteractive()
    }

    override fun setInteractive(value: Boolean) {
        super.setInteractive(value)
        // Before the bar is staged, only the flag is stored; doAfterChildrenAdded schedules the
        // label update later.
        if (stage == null) return
        scheduleLocationUpdate()
    }

    fun highlight() {
        highlighted = true
        (defaultSkin as HighlightSkin).highlight()
        // Relabels after the skin change so the text matches the current interactive state.
        scheduleLocationUpdate()
    }

    private fun unhighlight() {
        // Unhighlighting twice logs a severe message and leaves state unchanged.
        if (!highlighted) {
            DebugLog.logSevere("Not in highlight state")
            return
        }
        highlighted = false
        (defaultSkin as HighlightSkin).unhighlight()
        scheduleLocationUpdate()
    }

    /**
     * Rebuilds the label on every location-manager change signal.
     */
    private val locationChangeListener = EventListener<SignalEvent> { updateLocationInfo() }

    companion object {
        private fun createContent(): LayoutContainer {
            val layout = HorizontalLayout()
            // init later sets the gap and padding on this same HorizontalLayout by casting the
            // content's layout algorithm.
            layout.setAlign(2)
            return LayoutContainer(layout)
        }
    }
}
