/*
 * Shows the weather state for one moment model as a small panel: an "updating" or error label with
 * a reload button, a change button, and a details line with station info. When the panel joins the
 * stage it subscribes to the model's change signal and the weather's new-task signal, and it
 * attaches to the current weather task on the task runner thread. Task callbacks post back through
 * threadController before they touch any display state. A notification timer, restarted on each
 * finish, decides whether the error or update-time text is shown. update() recomputes all texts,
 * visibility and target alpha, and touch release dispatches onAction or onErrorAction.
 */
package yo.lib.gl.ui.weather

import com.crashlytics.android.Crashlytics
import rs.lib.DebugLog
import rs.lib.LibException
import rs.lib.SystemContext
import rs.lib.calendar.Strings
import rs.lib.util3.DebugFlags
import rs.lib.core.RsRunnable
import rs.lib.event.Event
import rs.lib.event.EventListener
import rs.lib.l.task.AsyncTask2
import rs.lib.l.task.CompositeTask
import rs.lib.l.task.ProxyTask
import rs.lib.core.time.Timer
import rs.lib.gl.control.EventRouter
import rs.lib.gl.control.LayoutContainer
import rs.lib.gl.control.PressableSkin
import rs.lib.gl.control.SkinnedButton
import rs.lib.gl.control.SkinnedContainer
import rs.lib.gl.control.layout.HorizontalLayout
import rs.lib.gl.control.layout.VerticalLayout
import rs.lib.loader.InternetAccessLock
import rs.lib.signal.SignalEvent
import rs.lib.signal.Signal
import rs.lib.texture.RsMotionEvent
import rs.lib.texture.TexturedShape
import yo.lib.gl.GlobalAssets
import yo.lib.model.location.StationInfo
import yo.lib.model.location.moment.MomentModel
import yo.lib.model.location.moment.MomentModelDelta
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherUtil

/**
 * The root is a vertically laid out container; doInit fills its content with a horizontal row
 * (label and reload) and then the change and details buttons below it.
 */
class WeatherStatePanel(myMomentModel: MomentModel) : SkinnedContainer(LayoutContainer(WeatherStatePanel.createRootLayout())) {
    internal val myMomentModel: MomentModel
    private lateinit var myChangeButton: SkinnedButton
    private lateinit var myPencilIcon: TexturedShape
    private lateinit var mySmallPencilIcon: TexturedShape
    private lateinit var myReloadButton: SkinnedButton
    private lateinit var myHorizontalContainer: LayoutContainer
    private lateinit var myLabelButton: SkinnedButton
    private lateinit var myDetailsButton: SkinnedButton

    private var myIsEditable = false

    /**
     * Set on the panel thread after a task finishes; it chooses the longer notification delay for
     * the timer.
     */
    internal var myWasManualUpdate = false

    /**
     * Attached task, or null when none is attached; it is written from task-runner posts and from
     * the finish listener, and it is cleared before the finish handling is posted.
     */
    internal var myCurrentWeatherTask: CompositeTask? = null

    /**
     * Dispatched on a completed press while the change button is visible.
     */
    var onAction: Signal<Any?> = Signal()

    /**
     * Dispatched on a completed press when the change button is hidden and currentError is
     * non-null.
     */
    var onErrorAction: Signal<Any?> = Signal()

    /**
     * Changed only inside threadController.post blocks, so update, which checks its thread, reads
     * it on the panel thread.
     */
    private var myIsWeatherTaskRunning = false

    /**
     * Restarted on every task finish; while it runs, update may show the error or the update time,
     * and its tick listener reruns update so the label follows the isRunning state.
     */
    private var myNotificationTimer = Timer(NOTIFICATION_DELAY, 1)
    /**
     * When false, the reload button stays hidden and both the error-notification branch and the
     * expired branch of update are skipped.
     */
    var showWeatherErrorFeedback : Boolean = true

    /**
     * Refreshed by every update call from the weather's own error, or from the original weather's
     * error, and read by onTouchEnd.
     */
    var currentError: LibException? = null
        private set

    /**
     * User pressed reload button.
     */
    private val onReloadAction = EventListener<Event> { e ->
        SystemContext.getInstance().taskRunner.post {
            // Runs on the task runner rather than the thread that handled the press; the task it
            // starts arrives later through onNewTask in onWeatherTaskLaunch.
            myMomentModel.location.weather.loadWeather(true)
        }
    }

    private val onMomentModelChange = EventListener<Event> { e ->
        val delta = (e as SignalEvent).data as MomentModelDelta
        // Moment changes that touch neither everything nor the weather leave the panel as it is.
        if (delta.all || delta.weather) {
            update()
        }
    }

    /**
     * New weather loading started due to weather load request.
     */
    private val onWeatherTaskLaunch = EventListener<Event> { e ->
        DebugLog.logDebug("WeatherStatePanel.onWeatherTaskLaunch()")
        // The new task is adopted on the task runner's thread only.
        SystemContext.getInstance().taskRunner.flush()
        // A leftover task means the previous one never reached onWeatherTaskFinish; it is logged
        // rather than thrown, and then replaced.
        if (myCurrentWeatherTask != null) {
            Crashlytics.logException(IllegalStateException("myCurrentWeatherTask is not null"))
        }
        val task = (e as AsyncTask2).targetTask as CompositeTask
        // A task that has already finished gets no listeners, so myCurrentWeatherTask stays as it
        // was.
        if (task.isFinished) return@EventListener
        myCurrentWeatherTask = task as CompositeTask
        task.onProgressSignal.add(onWeatherTaskProgress)
        task.onFinishSignal.add(onWeatherTaskFinish)
        // The running flag and the redraw move to the panel's thread, because update calls
        // checkThread.
        threadController.post {
            myIsWeatherTaskRunning = true
            update()
        }
    }

    internal val onWeatherTaskFinish: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            DebugLog.logDebug("WeatherStatePanel, onWeatherTaskFinish()")
            // A finish with no attached task throws, so an unmatched finish fails loudly here.
            val task = myCurrentWeatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
            myCurrentWeatherTask?.let {
                // An object expression rather than a lambda is used so that this refers to the
                // listener itself and it can remove itself.
                it.onFinishSignal.remove(this)
                it.onProgressSignal.remove(onWeatherTaskProgress)
            }
            myCurrentWeatherTask = null
            // The manual check walks the task tree on the calling thread, before the posted block
            // runs.
            val manual = hasManualTask(task)
            threadController.post {
                myWasManualUpdate = manual
                myIsWeatherTaskRunning = false
                // A manual reload keeps the notification for 3000 instead of 1000; cancel before
                // start restarts a timer that is still running, so the new delay takes effect.
                myNotificationTimer.delay = if (myWasManualUpdate) MANUAL_UPDATE_NOTIFICATION_DELAY else NOTIFICATION_DELAY
                myNotificationTimer.cancel()
                myNotificationTimer.start()
                update()
            }
        }
    }

    internal val onWeatherTaskProgress = EventListener<Event> { task ->

    }

    private val tickNotification = EventListener<Event> { update() }

    /**
     * Every motion event is marked handled: down presses the panel, move rechecks the hit, and up
     * may dispatch an action.
     */
    private val handleMotion = EventListener<Event> { e ->
        val motionEvent = e as RsMotionEvent
        motionEvent.handled = true
        if (motionEvent.isDown()) {
            onTouchBegan(motionEvent)
        } else if (motionEvent.isMove()) {
            onTouchMove()
        } else if (motionEvent.isUp()) {
            onTouchEnd(motionEvent)
        }
    }

    /**
     * The panel starts hidden and fully transparent; update later raises it through
     * setTargetAlpha.
     */
    init {
        name = "weatherStatePanel"
        isVisible = false
        alpha = 0f
        this.myMomentModel = myMomentModel
    }

    override fun doDispose() {
        // Stops the timer first, so no tick reaches update after disposal.
        myNotificationTimer.stop()
        super.doDispose()
    }

    /**
     * Creates the children that update reads through lateinit fields, so update relies on doInit
     * having run first.
     */
    override fun doInit() {
        var stage = stage
        if (stage == null) throw NullPointerException("stage is null")
        val c = stage.resourceManager
        val eventRouter = c.owner as EventRouter

        myPencilIcon = TexturedShape(GlobalAssets.getInstance().atlas.getTexture("pencil"))
        myPencilIcon.scaleX = 1f
        myPencilIcon.scaleY = 1f
        mySmallPencilIcon = TexturedShape(GlobalAssets.getInstance().atlas.getTexture("pencil"))
        mySmallPencilIcon.scaleX = 0.8f
        mySmallPencilIcon.scaleY = 0.8f

        var horizontal = HorizontalLayout()
        horizontal.setAlign(2)
        myHorizontalContainer = LayoutContainer(horizontal)
        myHorizontalContainer.setVisibleOnly(true)
        content.addChild(myHorizontalContainer)

        val label = SkinnedButton()
        label.enabled = true
        label.name = "yo-transparent-button"
        label.setTextAlphaKey("alpha")
        label.setTextColorKey("color")
        label.init()
        var b = label.getOrCreateLabel()
        b.text = ""
        // The label takes no touches; presses are handled by the panel's own onMotion listener.
        label.setInteractive(false)
        myLabelButton = label
        myHorizontalContainer.addChild(label)
        label.validate()

        val reloadButton = SkinnedButton()
        reloadButton.enabled = true
        reloadButton.setTextAlphaKey("alpha")
        reloadButton.setTextColorKey("color")
        myReloadButton = reloadButton
        reloadButton.name = ("yo-transparent-button")
        reloadButton.pressDispatcher.add(onReloadAction)
        // Sizes are given in design units times scaleFactor; at a scale of 2 the reload touch area
        // is 88 by 88 and the row gap set in doStageAdded is 20.
        val scale = c.scaleFactor
        val icon = TexturedShape(GlobalAssets.getInstance().atlas.getTexture("reload"))
        reloadButton.setIcon(icon)
        val pivot = 0 * scale
        reloadButton.pivotX = pivot
        reloadButton.pivotY = pivot
        reloadButton.minTouchWidth = 44 * scale
        reloadButton.minTouchHeight = reloadButton.minTouchWidth
        myHorizontalContainer.addChild(reloadButton)

        val change = SkinnedButton()
        change.enabled = true
        change.name = "yo-transparent-button"
        change.setTextAlphaKey("alpha")
        change.setTextColorKey("color")
        change.init()
        change.setPaddingTop(0f)
        change.setMinHeight(0f)
        b = change.getOrCreateLabel()
        (b).text = (Strings.get("Change"))
        change.setIcon(myPencilIcon)
        change.setLabelAlign(SkinnedButton.RIGHT_ALIGN)
        change.setInteractive(false)
        myChangeButton = change
        change.validate()
        content.addChild(change)
        // Hidden at first; update shows it only when a change is possible and a notification or
        // expiry is on screen.
        change.isVisible = false

        val info = SkinnedButton()
        info.name = "yo-transparent-button"
        info.enabled = true
        info.setTextAlphaKey("alpha")
        info.setTextColorKey("color")
        info.init()
        info.setPaddingTop(0f)
        info.setMinHeight(0f)
        b = info.getOrCreateLabel()
        (b).setMaxWidth(300 * scale)
        info.setInteractive(false)
        info.setLabelAlign(SkinnedButton.CENTER_ALIGN)
        myDetailsButton = info
        info.isVisible = false
        info.validate()
        content.addChild(info)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        threadController.checkThread()
        var stage = stage
        if (stage == null) throw NullPointerException("stage is null")
        var c = stage.resourceManager
        var scale = c.scaleFactor

        // The gap is set here rather than in doInit because it needs the stage's scale factor.
        val layout = myHorizontalContainer.layoutAlgorithm as HorizontalLayout
        layout.setGap(10 * scale)

        myNotificationTimer.eventDispatcher.add(tickNotification)
        onMotion.add(handleMotion)
        myMomentModel.onChange.add(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.add(onWeatherTaskLaunch)

        // The current task is read on the task runner, the same thread that adopts new tasks in
        // onWeatherTaskLaunch; the redraw is then posted back to the panel's thread.
        SystemContext.getInstance().taskRunner.post {
            // The panel can be disposed before this block runs, and then it must not attach
            // listeners.
            if (isDisposed) return@post
            myCurrentWeatherTask = myMomentModel.location.weather.weatherTask
            myCurrentWeatherTask?.let {
                it.onFinishSignal.add(onWeatherTaskFinish)
                it.onProgressSignal.add(onWeatherTaskProgress)
            }
            threadController.post {
                update()
            }
        }
        // Draws the present state at once, before the posted task lookup completes.
        update()
    }

    override fun doStageRemoved() {
        // Detaching runs on the task runner, the same thread that attached the listeners.
        SystemContext.getInstance().taskRunner.post {
            myCurrentWeatherTask?.let {
                it.onFinishSignal.remove(onWeatherTaskFinish)
                it.onProgressSignal.remove(onWeatherTaskProgress)
                myCurrentWeatherTask = null
            }
        }
        myMomentModel.onChange.remove(onMomentModelChange)
        myMomentModel.location.weather.onNewTask.remove(onWeatherTaskLaunch)
        myNotificationTimer.eventDispatcher.remove(tickNotification)

        onMotion.remove(handleMotion)

        super.doStageRemoved()
    }

    /**
     * Returns true if any leaf request in the tree is manual: a ProxyTask is unwrapped to its
     * target, a nested CompositeTask recurses, and any other child must be a WeatherLoadTask or
     * the cast throws. Example: children [proxy to load(manual=false),
     * composite[load(manual=true)]] give true; no children give false.
     */
    internal fun hasManualTask(task: CompositeTask): Boolean {
        var manualFound = false
        val children = task.children
        val n = children.size
        for (i in 0..n - 1) {
            var c = children[i]
            if (c is ProxyTask) {
                c = c.target
                if (c == null) throw NullPointerException("task.target is null")
            }
            if (c is CompositeTask) {
                if (hasManualTask(c)) manualFound = true
            } else {
                c = c as WeatherLoadTask
                val request = c.request
                if (request.manual) {
                    manualFound = true
                }
            }
        }
        return manualFound
    }

    /**
     * Recomputes the reload button, the label text, the change and details buttons and the target
     * alpha from the weather, the running flag and the notification timer.
     */
    fun update() {
        threadController.checkThread()
        val weather = myMomentModel.weather
        var stationInfo : StationInfo? = null
        var info = myMomentModel.location.info
        // Station info is used only for the "current" source; it comes from the location info
        // first and from the server info as a fallback.
        if (weather.source== "current") {
            stationInfo = info?.stationInfo
            if (stationInfo == null) stationInfo = info?.serverInfo?.stationInfo
        }
        var isPws = stationInfo?.isPws ?: false

        // A change is offered only for a personal station, online, when the shown weather itself
        // has no error.
        var changeEnabled = isPws && (SystemContext.getInstance().isNetworkConnected) && weather.error == null
        var error = weather.error
        // Without its own error, substituted weather takes the error of its original weather.
        if (error == null) {
            val originalWeather = weather.originalWeather
            if (originalWeather != null) {
                error = originalWeather.error
            }
        }
        val reloadVisible = !myIsWeatherTaskRunning && error != null && (SystemContext.getInstance().isNetworkConnected && showWeatherErrorFeedback && error.errorId != "internetAccessLocked")
        myReloadButton.isVisible = reloadVisible

        myHorizontalContainer.invalidateAll()

        var errorMessage : String? = null
        currentError = error
        if (error != null) {
            errorMessage = Strings.get(error.errorMessage)
            // An error message without a translation falls back to the generic update error text.
            if (errorMessage == null) {
                errorMessage = Strings.get("Update error")
            }
        }
        var isLive = myMomentModel.moment.isLive
        var showExpired = false
        var showNotification = false
        var pressable = false
        // The branches are checked in order of priority: running task, error while the timer runs,
        // no weather, expired weather, timer stopped (text left as it was), and otherwise the
        // update time.
        if (myIsWeatherTaskRunning) {
            myLabelButton.label.text = Strings.get("Updating weather") + "..."
            myLabelButton.setIcon(null)
            pressable = true
        }
        else if (error != null && showWeatherErrorFeedback && error.errorId != "internetAccessLocked" && myNotificationTimer.isRunning) {
            myLabelButton.label.text = Strings.get(errorMessage)
            showNotification = true
            pressable = true
        }
        else if (!weather.have) {
            var s = Strings.get("No weather")
            if (!SystemContext.getInstance().isNetworkConnected) {
                s = Strings.get("No connection")
            }
            myLabelButton.label.text = s
            pressable = true
        }
        else if (
            (weather.isExpired || (weather.isSubstituted && weather.originalWeather!!.expired)) &&
            showWeatherErrorFeedback &&
            !InternetAccessLock.isLocked()) {
            var s = Strings.get("Weather expired")
            if (weather.isSubstituted) s = Strings.get("Forecast displayed")
            // Later assignments win: substituted weather says a forecast is shown, and a possible
            // station change overrides both texts.
            if (changeEnabled) s = Strings.get("Station is out of order")
            myLabelButton.label.text = s
            showExpired = true
            pressable = true
        }
        else if (!myNotificationTimer.isRunning) {
            // With the timer stopped the panel becomes transparent, unless the debug flag makes it
            // follow the press state.
            if (DebugFlags.showPressed) pressable = myIsPressed
        }
        else {
            myLabelButton.label.text = WeatherUtil.formatUpdateTime(weather, isLive)
            pressable = true
        }
        myLabelButton.isVisible = true

        var changeVisible = changeEnabled && (showNotification || showExpired)
        myChangeButton.isVisible = changeVisible
        // Nothing more is needed when the panel stays transparent and is already hidden.
        if (!pressable && !isVisible) return

        // While a task runs without an error, details show only when offline; in every other case
        // they start visible and are hidden below if their text is empty.
        var detailsVisible = if (myIsWeatherTaskRunning && error == null) !SystemContext.getInstance().isNetworkConnected else true
        var detailsWeatherValid = weather.have

        var isDetailsChanged = myDetailsButton.isVisible != detailsVisible
        if (isDetailsChanged) {
            myDetailsButton.isVisible = detailsVisible
            content.invalidate()
            invalidate()
        }
        if (detailsVisible) {
            var text = ""
            var stationName = stationInfo?.name
            // Example: a non-personal station with clean id "ABC" and name "Main" gives "Airport
            // ABC - Main".
            if (weather.source== "current" && stationInfo != null && stationName != null) {
                text = stationName
                val cleanId = stationInfo.cleanId
                if (cleanId != null) text = cleanId + " - " + text
                if (!stationInfo.isPws) text = Strings.get("Airport") + " " + text
            }
            if (stationInfo != null && showExpired) {
                var expires = WeatherUtil.formatUpdateTime(weather, isLive)
                text = text + "\n" + expires
            }
            // Offline with weather present, the whole details text becomes the no-connection
            // notice.
            if (!SystemContext.getInstance().isNetworkConnected && detailsWeatherValid) {
                text = Strings.get("No connection")
            }
            myDetailsButton.getOrCreateLabel().text = text
            val textVisible = text.isNotEmpty()
            myDetailsButton.isVisible = textVisible
            myDetailsButton.invalidate()
            invalidate()
        }

        val pressedChanged = pressable && !isVisible
        var alpha = 0f
        if (pressedChanged) {
            alpha = 0f
        }
        // The panel fades in only when some branch above marked it pressable.
        alpha = if (pressable) 1f else 0f
        setTargetAlpha(alpha)
        invalidate()
        myLabelButton.invalidate()
        myHorizontalContainer.invalidate()
        validate()
    }

    private fun onTouchBegan(e: RsMotionEvent) {
        DebugLog.logDebug("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed)
        // An event already consumed elsewhere does not press the panel.
        if (e.consumed) return
        setPressed(true)
    }

    private fun onTouchMove() {
        reflectPress()
    }

    private fun onTouchEnd(e: RsMotionEvent) {
        DebugLog.logDebug("WeatherStatePanel.onTouchEnd()")
        // An action fires only if the press began here, still hits the panel at release and was
        // not consumed.
        if (myIsPressed && isHit() && !e.consumed) {
            if (myChangeButton.isVisible) {
                onAction.dispatch(null)
            } else {
                if (currentError != null) onErrorAction.dispatch(null)
            }
        }
        setPressed(false)
    }

    override fun setPressed(value: Boolean) {
        // Repeated values are ignored, so the skin and update are not redone.
        if (myIsPressed == value) return
        myIsPressed = value
        reflectPress()
    }

    fun cancelPress() {
        setPressed(false)
    }

    private fun reflectPress() {
        // The skin shows pressed only while the pointer still hits the panel; update then runs
        // again because the debug pressed state depends on it.
        val pressed = myIsPressed && isHit()
        val skin = mySkin
        if (skin is PressableSkin) {
            skin.setPressed(pressed)
        }
        update()
    }

    fun setEditable(value: Boolean) {
        if (myIsEditable == value) return
        myIsEditable = value
        setInteractive(value)
        // The icon is set only after init, because myDetailsButton is lateinit and assigned in
        // doInit.
        if (!isInitialized()) return
        var icon = if (value) mySmallPencilIcon else null
        myDetailsButton.setIcon(icon)
    }

    companion object {
        private const val NOTIFICATION_DELAY = 1000L

        /**
         * A manual reload keeps its notification three times as long as an automatic one.
         */
        private const val MANUAL_UPDATE_NOTIFICATION_DELAY = 3000L

        private fun createRootLayout(): VerticalLayout {
            val result = VerticalLayout()
            result.setAlign(5)
            return result
        }
    }
}
