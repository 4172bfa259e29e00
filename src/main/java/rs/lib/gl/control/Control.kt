/*
 * Control is a display container that adds sizing, layout validation, focus, key routing,
 * touch-area padding and alpha fading. Size requests go through setSizeInternal, which prefers
 * explicit sizes and otherwise clamps to the min/max bounds, then marks the control invalid;
 * invalidate hands it to the stage's GlResourceManager, and validate (also reached through apply)
 * runs doLayout only while invalid, undisposed and on a stage. Focus is mirrored into the
 * UiFocusManagerImpl held as the stage's event hub, and while focused, onKey rides the stage frame
 * signal. Initialization runs lazily on first stage add.
 */
package rs.lib.gl.control

import android.view.KeyEvent
import rs.lib.DebugLog
import rs.lib.SystemContext
import rs.lib.android.anim.InterpolatorUtil
import rs.lib.animation.Animation2
import rs.lib.animation.AnimationListener
import rs.lib.animation.PropertyAnimator
import rs.lib.gl.skin.Applicable
import rs.lib.gl.ui.GlResourceManager
import rs.lib.gl.ui.UiFocusManagerImpl
import rs.lib.gl.util.DisplayUtil
import rs.lib.texture.Platform
import rs.lib.texture.RsKeyEvent
import rs.lib.signal.Signal
import rs.lib.util.FloatFormat
import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.display.Rectangle
import rs.lib.event.Event
import rs.lib.event.EventListener

open class Control : DisplayObjectContainer(), Applicable {
    /**
     * Guards init so the router dispatch, doInit and afterInit happen at most once; doStageAdded
     * reads it to initialize lazily.
     */
    private var isInitialized: Boolean = false
    @JvmField var minTouchWidth = 0f
    @JvmField var minTouchHeight = 0f

    @JvmField var afterInit = Signal<Unit>()
    /**
     * NaN means no explicit width; once set, setSizeInternal uses it in place of the requested
     * width and skips min/max clamping.
     */
    @JvmField var explicitWidth = Float.NaN
    @JvmField protected var explicitHeight = Float.NaN
    /**
     * Int.MAX_VALUE as a float leaves sizes effectively unbounded until setMaxWidth; myMaxHeight
     * copies this default at construction.
     */
    @JvmField protected var myMaxWidth = Integer.MAX_VALUE.toFloat()
    private var myMaxHeight = myMaxWidth
    @JvmField protected var actualHeight = 0f

    /**
     * Both events are built once with this control as target and reused for every dispatch.
     */
    private val myVisibleChangeEvent = Event("visibleChange").apply { target = this@Control }
    private val myResizeEvent = Event("resize").apply { target = this@Control }

    @JvmField var focusedColor = 0xffffff
    /**
     * Set by invalidateSize and invalidateAll, cleared only at the end of a validate that actually
     * ran.
     */
    @JvmField protected var myIsSizeInvalid: Boolean = false
    @JvmField protected var myIsAllInvalid: Boolean = false
    @JvmField protected var myIsFocused: Boolean = false
    private var myIsFocusable: Boolean = false
    private var myMinWidth: Float = 0.0f
    private var myMinHeight: Float = 0.0f
    /**
     * False means a layout pass is pending; invalidate clears it even off stage, so validate can
     * catch up after the control is staged.
     */
    private var myIsValid = true
    private var myTargetAlpha: Float = 0.0f
    /**
     * Records whether onKey is on the stage frame signal, keeping add and remove paired across
     * focus and stage changes.
     */
    private var myIsFocusKeyListened: Boolean = false

    private var myAlphaAnimationDuration = 500L

    @JvmField var supportsRtl = false

    /**
     * Every event is cast to RsKeyEvent. Key-down of DPAD center, gamepad A, right thumb button or
     * Enter goes to doKeyAction; everything else, including key-up of those keys, goes to
     * doKeyEvent.
     */
    private val onKey = object: EventListener<Event> {
        override fun onEvent(e: Event?) {
            val rsEvent = e as RsKeyEvent
            val javaEvent = rsEvent.keyEvent
            val action = javaEvent.action
            val keyCode = rsEvent.keyEvent.keyCode
            if (action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR || keyCode == KeyEvent.KEYCODE_ENTER)) {
                doKeyAction(rsEvent)
            } else {
                doKeyEvent(rsEvent)
            }
        }
    }

    /**
     * The focus manager is told only while on a stage; off stage the flag is stored and
     * doStageAdded/doStageRemoved register or unregister it later.
     */
    var isFocusable: Boolean
        get() = myIsFocusable
        set(value) {
            if (myIsFocusable == value) return
            myIsFocusable = value
            stage?.let {
                (it.resourceManager.eventHub as UiFocusManagerImpl?)!!.updateFocusable(this, value)
            }
        }

    /**
     * Setting true makes this the manager's focused control, setting false passes null to the
     * manager; either way the control is fully invalidated and the key listener is synced.
     */
    open var isFocused: Boolean
        get() = myIsFocused
        set(value) {
            if (myIsFocused == value) {
                return
            }

            myIsFocused = value

            stage?.let {
                val focusManager = it.resourceManager.eventHub as UiFocusManagerImpl?
                if (value) {
                    focusManager!!.setFocusedControl(this)
                } else {
                    focusManager!!.setFocusedControl(null)
                }
            }

            invalidateAll()
            updateFocusKeyListener()
        }

    /**
     * True when the manager's focused control is this control or, per DisplayUtil.contains, lies
     * inside it; needs a stage.
     */
    fun isFocusPartOfMe(): Boolean {
        val focusManager = stage!!.resourceManager.eventHub as UiFocusManagerImpl?
        val focusedControl = focusManager!!.getFocusedControl()
        return DisplayUtil.contains(this, focusedControl)
    }

    /**
     * Reads the resolved actualWidth; assigning a value also pins it as explicitWidth, so later
     * layout sizes no longer change it.
     */
    var width: Float
        get() = actualWidth
        set(width) {
            if (FloatFormat.floatsEqual(explicitWidth, width)) return

            explicitWidth = width

            setSizeInternal(width, actualHeight, true)
        }

    var height: Float
        get() = actualHeight
        set(height) {
            if (FloatFormat.floatsEqual(explicitHeight, height)) return

            explicitHeight = height

            setSizeInternal(actualWidth, height, true)
        }

    @JvmField var actualWidth: Float = 0.toFloat()

    /**
     * Min/max setters only mark the control invalid; the current size is not re-clamped until the
     * next setSizeInternal call.
     */
    fun setMinWidth(minWidth: Float) {
        if (FloatFormat.floatsEqual(myMinWidth, minWidth)) {
            return
        }
        myMinWidth = minWidth
        invalidate()
    }

    fun setMinHeight(minHeight: Float) {
        if (FloatFormat.floatsEqual(myMinHeight, minHeight)) {
            return
        }
        myMinHeight = minHeight
        invalidate()
    }

    fun setMaxWidth(maxWidth: Float) {
        if (FloatFormat.floatsEqual(myMaxWidth, maxWidth)) {
            return
        }
        myMaxWidth = maxWidth
        invalidate()
    }

    fun setMaxHeight(maxHeight: Float) {
        if (FloatFormat.floatsEqual(myMaxHeight, maxHeight)) {
            return
        }
        myMaxHeight = maxHeight
        invalidate()
    }


    private var myAlphaAnimator: PropertyAnimator? = null
    /**
     * skipEnd makes an end callback that follows a cancel be ignored once, so an interrupted fade
     * does not hide the control.
     */
    private val onAlphaAnimator = object : AnimationListener() {

        private var skipEnd = false

        override fun onAnimationCancel(animation: Animation2) {
            skipEnd = true
        }

        override fun onAnimationEnd(animation: Animation2) {
            if (skipEnd) {
                skipEnd = false
                return
            }
            // Reads the control's current alpha; a fade that finished at zero hides the control,
            // which also fires onVisibleChange.
            val alpha = alpha

            if (FloatFormat.floatsEqual(alpha, 0f)) {
                isVisible = false
            }
        }
    }

    @JvmField var onResize = Signal<Event>()
    @JvmField var onVisibleChange = Signal<Event>()

    /**
     * Construction must happen on the thread threadController owns, otherwise it throws.
     */
    init {
        if (!threadController.isCurrentThread()) throw RuntimeException("RsControll was created on the main thread")
    }

    /**
     * Needs a current stage whose resource manager owner is an EventRouter; the router receives
     * this control before doInit runs and afterInit fires. A second call only logs and returns.
     */
    fun init() {
        if (!threadController.isCurrentThread()) throw RuntimeException("RsControll was created on the main thread")
        if (isInitialized) {
            DebugLog.logSevere("RsControl.init() control is already initialized(), skipped, control=" + this)
            return
        }
        val mainStage = Platform.getCurrentStage()

        val theme = mainStage!!.resourceManager.owner as EventRouter?
        if (theme != null) {
            theme!!.dispatch(this)
        } else {
            DebugLog.failWithMessage("RsControl.init() theme missing")
        }

        // Set before doInit so that an init triggered again from inside doInit is rejected.
        isInitialized = true
        doInit()
        afterInit.dispatch(null)
    }

    protected open fun doInit() {

    }

    override fun doDispose() {
        // Removing the listener and dropping the animator means a later setTargetAlpha would build
        // a fresh animator.
        if (myAlphaAnimator != null) {
            myAlphaAnimator!!.removeListener(onAlphaAnimator)
            myAlphaAnimator = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        // On first staging the control initializes, then invalidates (now queued, since stage is
        // set) and performs the focus registration and key subscription that were skipped while
        // off stage.
        if (!isInitialized) {
            init()
        }
        invalidate()
        if (myIsFocusable) {
            val uiDispatcher = stage!!.resourceManager.eventHub as UiFocusManagerImpl?
            uiDispatcher!!.updateFocusable(this, true)
        }
        updateFocusKeyListener()
    }


    override fun doStageRemoved() {
        // Undoes the registrations of doStageAdded; myIsFocused is kept, so the key listener
        // returns on the next stage add.
        if (myIsFocusKeyListened) {
            stage!!.
                onFrameSignal.remove(onKey)
            myIsFocusKeyListened = false
        }
        if (myIsFocusable) {
            val stage = stage!!
            (stage.resourceManager.eventHub as UiFocusManagerImpl?)!!.updateFocusable(this, false)
        }
    }

    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        // Returns early when position and size are unchanged; otherwise setSize makes both
        // dimensions explicit.
        if (FloatFormat.floatsEqual(this.x, x) && FloatFormat.floatsEqual(this.y, y) && FloatFormat.floatsEqual(actualWidth, width) && FloatFormat.floatsEqual(actualHeight, height)) return

        this.x = x
        this.y = y
        setSize(width, height)
    }

    fun setBounds2(rect: Rectangle) {
        setBounds(rect.x, rect.y, rect.width, rect.height)
    }


    /**
     * Both dimensions become explicit, so min/max no longer apply: setSize(500, 40) with max width
     * 100 still yields width 500.
     */
    open fun setSize(w: Float, h: Float) {
        explicitWidth = w
        explicitHeight = h
        setSizeInternal(w, h, true)
    }

    /**
     * Sets size according to explicit size if set or w and h.
     * @param w width
     * @param h height
     * @param invalidateNow whether to invalidate
     * @return true if resized actually
     */
    protected fun setSizeInternal(w: Float, h: Float, invalidateNow: Boolean): Boolean {
        var w = w
        var h = h
        // Example with no explicit width, min 10 and max 100: w = 150 gives 100, w = 5 gives 10.
        w = if (!explicitWidth.isNaN())
            explicitWidth
        else
            Math.min(myMaxWidth, Math.max(myMinWidth, w))

        h = if (!explicitHeight.isNaN())
            explicitHeight
        else
            Math.min(myMaxHeight, Math.max(myMinHeight, h))

        var isResized = false
        // Exact comparison, unlike the floatsEqual checks in the setters, so any change in the
        // resolved size counts as a resize.
        if (actualWidth != w) {
            actualWidth = w
            isResized = true
        }
        if (actualHeight != h) {
            actualHeight = h
            isResized = true
        }
        // onResize fires only on an actual change; with invalidateNow false it still fires but no
        // layout is queued.
        if (isResized) {
            if (invalidateNow) {
                invalidate()
            }
            if (invalidateNow) {
                invalidateSize()
            }
            onResize.dispatch(myResizeEvent)
        }
        return isResized

    }

    override var isVisible: Boolean
        get() = super.isVisible
        set(visible) {
            // Only a real change updates the base visibility and dispatches onVisibleChange.
            if (isVisible == visible) {
                return
            }
            super.isVisible = visible
            onVisibleChange.dispatch(myVisibleChangeEvent)
        }


    /**
     * Pads the touch area to at least minTouchWidth by minTouchHeight, centred on the control, in
     * addition to the base hit test.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val contextWidth = width
        val contextHeight = height
        // Example: width 20, minTouchWidth 48 gives contextX = min(0, 10 - 24) = -14 and
        // touchWidth 48, so x hits in (-14, 34); if the control is wider, contextX is 0 and the
        // area equals its bounds.
        val contextX = Math.min(0f, contextWidth / 2 + 0f - minTouchWidth / 2)
        val contextY = Math.min(0f, contextHeight / 2 + 0f - minTouchHeight / 2)
        val touchWidth = Math.max(contextWidth, minTouchWidth)
        val touchHeight = Math.max(contextHeight, minTouchHeight)
        return super.hitTest(x, y) || x > contextX && x < contextX + touchWidth && y > contextY && y < contextY + touchHeight
    }

    open fun validate() {
        threadController.checkThread()
        // myIsValid is set before doValidate, so an invalidate raised during layout leaves the
        // control pending again.
        if (!myIsValid && !isDisposed && stage != null) {
            myIsValid = true
            doValidate()
            myIsAllInvalid = false
            myIsSizeInvalid = false
        }
    }

    protected fun doValidate() {
        doLayout()
    }

    protected open fun doLayout() {

    }

    override fun apply() {
        validate()
    }

    override fun addChild(child: DisplayObject) {
        // Adding or removing a child marks the whole control invalid.
        super.addChild(child)
        invalidateAll()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    open fun invalidate() {
        // Off stage this only marks the control invalid; on stage it checks the thread and queues
        // the control with the stage's resource manager, which must be a GlResourceManager.
        myIsValid = false
        if (stage == null) {
            return
        }
        threadController.checkThread()
        val uiManager = stage!!.resourceManager as GlResourceManager
        uiManager.invalidateControl(this)
    }


    open fun invalidateAll() {
        myIsAllInvalid = true
        invalidate()
    }

    private fun invalidateSize() {
        myIsSizeInvalid = true
        invalidate()
    }

    private fun updateFocusKeyListener() {
        // No-op off stage; otherwise adds or removes onKey so the subscription matches
        // myIsFocused.
        if (stage == null) {
            return
        }
        val wantFocused = myIsFocused
        if (myIsFocusKeyListened == wantFocused) {
            return
        }
        myIsFocusKeyListened = wantFocused
        if (wantFocused) {
            stage!!.onFrameSignal.add(onKey)
        } else {
            stage!!.onFrameSignal.remove(onKey)
        }
    }

    protected open fun doKeyAction(e: RsKeyEvent) {

    }

    protected open fun doKeyEvent(e: RsKeyEvent) {

    }

    /**
     * A running fade is cancelled first; if alpha already equals the target, nothing more happens.
     * Otherwise the control is made visible so a fade-in can be seen, the alpha animator is
     * created once with the context interpolator and current duration, and it animates to the
     * target; a fade to 0 ends by hiding the control.
     */
    fun setTargetAlpha(targetAlpha: Float) {
        if (myAlphaAnimator != null && myAlphaAnimator!!.isRunning()) {
            myAlphaAnimator!!.cancel()
        }
        if (myTargetAlpha != targetAlpha) {
            myTargetAlpha = targetAlpha
        }
        if (FloatFormat.floatsEqual(myTargetAlpha, myAlpha)) {
            return
        }
        if (!isVisible) {
            isVisible = true
        }
        if (myAlphaAnimator == null) {
            val systemContext = SystemContext.getInstance()
            val interpolator = InterpolatorUtil.create(systemContext.context)
            myAlphaAnimator = PropertyAnimator.ofFloat(this, "alpha")
            if (myAlphaAnimator != null) {
                myAlphaAnimator!!.addListener(onAlphaAnimator)
                myAlphaAnimator!!.setInterpolator(interpolator)
                myAlphaAnimator!!.setDuration(myAlphaAnimationDuration)
            }
        }
        if (myAlphaAnimator != null) {
            myAlphaAnimator!!.setFloatValues(targetAlpha)
            myAlphaAnimator!!.start()
        }
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    fun setAlphaAnimationDuration(value: Long) {
        // Also updates an existing animator so the next fade uses the new duration.
        if (myAlphaAnimationDuration == value) {
            return
        }
        myAlphaAnimationDuration = value
        myAlphaAnimator?.let {
            it.setDuration(myAlphaAnimationDuration)
        }
    }

    fun isInitialized(): Boolean {
        return isInitialized
    }
}
