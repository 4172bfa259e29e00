/*
 * Holds one node's local placement, visibility, alpha, clip and color state in a display tree, and
 * derives world values from that state when asked. Each setter stores its value and marks a cached
 * world value invalid. The matching getWorld getter, or isWorldVisible, recomputes the value only
 * while it is flagged, and it pulls the parent's world value first, so evaluation runs lazily from
 * the root down. Invalidation touches only this object's own flags. Coordinate helpers map points
 * and rectangles through the cached world matrix. Lazily created signals and open do-hooks report
 * tree, stage and transform changes.
 */
package rs.lib.display

import rs.lib.util3.Logger
import rs.lib.util3.Platform
import rs.lib.color2.ColorTransform
import rs.lib.core.deferred.Controller
import rs.lib.event.Event
import rs.lib.signal.Signal
import kotlin.math.cos
import kotlin.math.sin

/**
 * Display object is a very basic entity representing a display object,
 * containing all transformations, events and basic metadata attached.
 */
open class DisplayObject {

    @JvmField
    var buttonMode: Boolean = false

    /**
     * Color transform of this object relative to its parent.
     */
    @JvmField
    protected var myColorTransform: FloatArray? = null
    /**
     * Only stored and returned through getCompositeColorTransform and its protected setter;
     * nothing in this class computes it.
     */
    private var compositeColorTransform: FloatArray? = null


    /**
     * Clip rectangle of this object in this object space.
     */
    var myClipRect: Rectangle? = null
    /**
     * Set once by dispose and never reset here, so a second dispose only logs an error.
     */
    open var isDisposed: Boolean = false
        protected set

    @JvmField
    var distance: Float = Float.NaN

    /**
     * Pseudo depth of this object.
     */
    @JvmField
    var pseudoZ: Float = Float.NaN
    @JvmField
    var mask: DisplayObject? = null

    /**
     * When non-null, wantHitTest returns true, and hitTest compares points against it directly
     * with no transform applied.
     */
    var hitRect: Rectangle? = null

    /**
     * Primitive parent reference to parent display container.
     */
    @JvmField
    var parent: DisplayObjectContainer? = null

    /**
     * Optional name of this object.
     */
    @JvmField
    var name: String? = null


    /**
     * The thread is checked before the equality check, even when the stage does not change. On
     * add, stage is assigned before doStageAdded and the signal, so
     * handlers already see it. On removal, the signal and doStageRemoved run before the stage is
     * cleared, so handlers can still reach it.
     */
    open var stageRoot: Stage? = null
        set(value) {
            this.threadController.flush()
            if (this.stageRoot === value) return

            // Switching straight from one non-null stage to another takes only this branch, so no
            // removal callbacks run for the old stage.
            if (value != null) {
                // was added
                field = value
                this.stage = value
                this.doStageAdded()

                // The signal exists only if getOnAddedToStage was called earlier; otherwise
                // nothing is dispatched.
                this.onAddedToStage?.dispatch(null)
            } else {
                // was removed
                this.onRemovedFromStage?.dispatch(null)

                this.doStageRemoved()
                this.stage = null
                field = null
            }
        }

    /**
     * The stageRoot setter keeps this equal to stageRoot. Assigning it directly changes neither
     * stageRoot nor fires any stage callback.
     */
    var stage: Stage? = null


    /**
     * Captured from Platform.getCurrentContext when the object is constructed; the stageRoot
     * setter and updateTransform flush it before doing their own work.
     */
    val threadController: Controller = Platform.getCurrentContext()

    /**
     * Local to parent horizontal transformation coordinate.
     */
    open var x: Float = 0.0f
        set(value) {
            // For values of magnitude 1 or more, adjacent floats differ by more than EPS (about
            // 1.19e-7 at 1.0), so in practice only an identical value is skipped. NaN never
            // compares below EPS, so it is always stored.
            if (kotlin.math.abs(value - this.x) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Local to parent vertical transformation coordinate.
     */
    open var y: Float = 0.0f
        set(value) {
            if (kotlin.math.abs(value - this.y) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Local to parent horizontal scale factor.
     */
    open var scaleX: Float = 1.0f
        set(value) {
            if (kotlin.math.abs(value - this.scaleX) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Local to parent vertical scale factor.
     */
    open var scaleY: Float = 1.0f
        set(value) {
            if (kotlin.math.abs(value - this.scaleY) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Local to parent horizontal origin coordinate.
     */
    var pivotX: Float = 0f
        set(value) {
            // Together with pivotY, this is the local point that updateWorldTransform places at
            // (x, y) in the parent.
            if (kotlin.math.abs(value - this.pivotX) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Local to parent vertical origin coordinate.
     */
    var pivotY: Float = 0f
        set(value) {
            if (kotlin.math.abs(value - this.pivotY) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Local to parent rotation, in radians.
     */
    var rotation: Float = 0f
        set(value) {
            // An angle of exactly 0 lets updateWorldTransform skip sin and cos.
            if (kotlin.math.abs(value - this.rotation) < EPS) return
            field = value
            this.invalidateWorldTransform()
        }

    /**
     * Alpha transparency on the source's display object own level (not thinking of parents).
     */
    @JvmField
    protected var myAlpha: Float = 1f

    /**
     * Use custom transform instead of scale/rotation or pivot operations.
     */
    private var customTransform: FloatArray? = null

    /**
     * True if this display object and all its parents are visible.
     */
    private var myWorldVisible = true
    /**
     * Starts true, so the first isWorldVisible call computes the value from the parent chain.
     */
    @JvmField
    protected var myWorldVisibleInvalid = true

    /**
     * Bounds of this display object in global coordinate space, including all parents.
     */
    private val myWorldClipRect: Rectangle = Rectangle(0f, 0f, 0f, 0f)
    @JvmField
    protected var myWorldClipRectInvalid = true

    /**
     * Transform matrix by global coordinates. If there are no parent, it's identity.
     */
    @JvmField
    protected val myWorldTransform: FloatArray = Matrix.create()
    /**
     * Starts true, so the first getWorldTransform fills myWorldTransform from the parent chain.
     */
    @JvmField
    protected var myWorldTransformInvalid = true

    /**
     * Global alpha transparency of this object.
     */
    private var myWorldAlpha = 1f
    @JvmField
    protected var myWorldAlphaInvalid = true

    open fun dispose() {
        if (this.isDisposed) {
            Logger.error("DisplayObject() Attempt to dispose for the second time, name=" + this.name)
            return
        }
        this.isDisposed = true
        // Detaching runs after isDisposed is set and before doDispose. Anything removeChild
        // triggers therefore already sees the object as disposed, while subclass resources still
        // exist.
        if (this.parent != null) {
            this.parent!!.removeChild(this)
        }
        this.doDispose()
    }

    protected open fun doDispose() {
        // nothing to do here
    }

    /**
     * Gates doUpdateTransform in updateTransform; while false, updateTransform only flushes the
     * controller.
     */
    @JvmField
    protected var myUpdateIsEnable: Boolean = false
    @JvmField
    protected var myRenderable: Boolean = false

    /**
     * Visibility state of this object on the source's display object level.
     */
    open var isVisible: Boolean = true
        set(value) {
            if (this.isVisible == value) return
            field = value
            this.invalidateWorldVisible()
        }

    open fun updateTransform() {
        this.threadController.flush()
        if (this.myUpdateIsEnable) {
            this.doUpdateTransform()
        }

    }

    protected open fun doUpdateTransform() {
        // nothing to do here
    }

    open fun wantHitTest(): Boolean {
        return this.hitRect != null
    }

    open fun hitTest(x: Float, y: Float): Boolean {
        val hitRect = this.hitRect
        if (hitRect != null) {
            if (hitRect.containsPoint(x, y)) {
                return true
            }
        }
        return false
    }

    /**
     * Keeps the given rectangle itself. Editing it later, or assigning myClipRect directly, does
     * not mark the world clip rect invalid, so call this again or invalidateWorldClipRect
     * afterwards.
     */
    fun setClipRect(clipRect: Rectangle) {
        this.myClipRect = clipRect
        this.invalidateWorldClipRect()
    }

    /**
     * Geometry actions.
     */
    protected fun invalidateWorldTransform() {
        this.invalidateWorldTransform(false)
    }

    /**
     * The force flag is not read here. Only this object's flags change, and descendants' cached
     * world values are left as they are by this implementation.
     */
    open fun invalidateWorldTransform(force: Boolean) {
        this.myWorldTransformInvalid = true
        this.myWorldClipRectInvalid = true // same valid or invalid both clip rect and world transform
    }

    open fun invalidateWorldAlpha() {
        this.myWorldAlphaInvalid = true
    }

    open fun invalidateWorldClipRect() {
        this.myWorldClipRectInvalid = true
    }

    open fun invalidateWorldVisible() {
        this.myWorldVisibleInvalid = true
    }

    /**
     * Recomputes only while the flag is set. The update reads the parent's isWorldVisible, so
     * stale flags resolve upward through the ancestors before this value is produced.
     */
    fun isWorldVisible(): Boolean {
        if (this.myWorldVisibleInvalid) {
            this.updateWorldVisible()
        }
        return this.myWorldVisible
    }

    /**
     * Returns the cached array itself, so a caller that writes into it alters the cache until the
     * next recompute.
     */
    fun getWorldTransform(): FloatArray {
        if (this.myWorldTransformInvalid) {
            this.updateWorldTransform()
        }
        return this.myWorldTransform
    }

    fun getWorldAlpha(): Float {
        if (this.myWorldAlphaInvalid) {
            this.updateWorldAlpha()
        }

        return this.myWorldAlpha
    }

    /**
     * Returns the same Rectangle instance on every call; it is overwritten in place on each
     * recompute.
     */
    fun getWorldClipRect(): Rectangle {
        if (this.myWorldClipRectInvalid) {
            this.updateWorldClipRect()
        }
        return this.myWorldClipRect
    }

    protected fun updateWorldAlpha() {
        if (!this.myWorldAlphaInvalid) return
        if (this.parent != null) {
            // Example: myAlpha 0.5 under a parent whose world alpha is 0.8 gives 0.4.
            this.myWorldAlpha = this.myAlpha * this.parent!!.getWorldAlpha()
        } else {
            this.myWorldAlpha = this.myAlpha
        }

        this.myWorldAlphaInvalid = false
    }

    protected open fun updateWorldTransform() {
        // A parentless object gets the identity. This path returns before the flag is cleared and
        // before the change signal, so every getWorldTransform on it rewrites the identity and
        // onWorldTransformChange never fires.
        if (this.parent == null) {
            this.myWorldTransform[0] = 1.0f
            this.myWorldTransform[1] = 0.0f
            this.myWorldTransform[2] = 0.0f

            this.myWorldTransform[3] = 0.0f
            this.myWorldTransform[4] = 1.0f
            this.myWorldTransform[5] = 0.0f

            this.myWorldTransform[6] = 0.0f
            this.myWorldTransform[7] = 0.0f
            this.myWorldTransform[8] = 1.0f

            return
        }

        val parentTransform = this.parent!!.getWorldTransform()

        val a: Float
        var b: Float
        val c: Float
        val d: Float
        val tx: Float
        val ty: Float

        // A custom transform replaces x, y, scale, rotation and pivot entirely. Its six entries
        // are read in row order as a, b, c, d, ty, tx, with c and tx acting as the horizontal and
        // vertical translation.
        if (this.customTransform != null) {
            a = this.customTransform!!.get(0)
            b = this.customTransform!!.get(1)
            c = this.customTransform!!.get(2)

            d = this.customTransform!!.get(3)
            ty = this.customTransform!!.get(4)
            tx = this.customTransform!!.get(5)
        } else {
            var rotationCos = 1.0f
            var rotationSin = 0.0f
            if (this.rotation != 0f) {
                rotationSin = sin(this.rotation)
                rotationCos = cos(this.rotation)
            }

            // Builds the local row-major 2x3 matrix [a b c; d ty tx], so the pivot maps onto (x,
            // y). Example: rotation 0, scale 2 by 3, x 10, y 20, pivot (1, 1) gives a 2, b 0, c 8,
            // d 0, ty 3, tx 17, and local (1, 1) maps to (10, 20).
            a = rotationCos * this.scaleX
            b = -rotationSin * this.scaleY
            c = this.x - this.pivotX * a - this.pivotY * b

            d = rotationSin * this.scaleX
            ty = rotationCos * this.scaleY
            tx = this.y - this.pivotY * ty - this.pivotX * d
        }

        // Multiplies the parent's world matrix by the local one, row by row. Entries 6 to 8 are
        // not written on this path, so they keep whatever they already held.
        this.myWorldTransform[0] = parentTransform[0] * a + parentTransform[1] * d
        this.myWorldTransform[1] = parentTransform[0] * b + parentTransform[1] * ty
        this.myWorldTransform[2] = parentTransform[0] * c + parentTransform[1] * tx + parentTransform[2]

        this.myWorldTransform[3] = parentTransform[3] * a + parentTransform[4] * d
        this.myWorldTransform[4] = parentTransform[3] * b + parentTransform[4] * ty
        this.myWorldTransform[5] = parentTransform[3] * c + parentTransform[4] * tx + parentTransform[5]

        // The flag is cleared before dispatch, so listeners that call getWorldTransform get the
        // cached matrix instead of triggering another recompute.
        this.myWorldTransformInvalid = false
        if (this.onWorldTransformChange != null) {
            this.onWorldTransformChange!!.dispatch(null)
        }
    }

    /**
     * Calculate clip rect in world coordinate system (take into consideration parents clip rect).
     */
    protected fun updateWorldClipRect() {
        if (!this.myWorldClipRectInvalid) return
        // With no parent, the rect keeps its current value (all zero initially) and is simply
        // marked valid. Children read that zero size as no clipping from above.
        if (this.parent != null) {
            val parentWorldClipRect = this.parent!!.getWorldClipRect()

            // A parent clip with zero width or height counts as no clipping, so only this object's
            // own clip rect, if any, applies.
            if (parentWorldClipRect.width != 0f && parentWorldClipRect.height != 0f) {

                if (this.myClipRect == null) {
                    this.myWorldClipRect.x = parentWorldClipRect.x
                    this.myWorldClipRect.y = parentWorldClipRect.y
                    this.myWorldClipRect.width = parentWorldClipRect.width
                    this.myWorldClipRect.height = parentWorldClipRect.height
                } else {
                    rectLocalToGlobal(this.myClipRect!!, this.myWorldClipRect)

                    // Intersects the two world rectangles. Example: parent (0, 0, 100, 100) and
                    // own (50, 50, 100, 100) give (50, 50, 50, 50). Disjoint rectangles give a
                    // negative width or height.
                    val minX = kotlin.math.max(parentWorldClipRect.x, this.myWorldClipRect.x)
                    val minY = kotlin.math.max(parentWorldClipRect.y, this.myWorldClipRect.y)
                    val maxX = kotlin.math.min(parentWorldClipRect.x + parentWorldClipRect.width, this.myWorldClipRect.x + this.myWorldClipRect.width)
                    val maxY = kotlin.math.min(parentWorldClipRect.y + parentWorldClipRect.height, this.myWorldClipRect.y + this.myWorldClipRect.height)

                    this.myWorldClipRect.x = minX
                    this.myWorldClipRect.y = minY
                    this.myWorldClipRect.width = maxX - minX
                    this.myWorldClipRect.height = maxY - minY
                }
            } else {
                // The own clip rect is converted alone; without one the result is the zero
                // rectangle, which again means no clipping for children.
                if (this.myClipRect != null) {
                    rectLocalToGlobal(this.myClipRect!!, this.myWorldClipRect)
                } else {
                    this.myWorldClipRect.x = 0.0f
                    this.myWorldClipRect.y = 0.0f
                    this.myWorldClipRect.width = 0.0f
                    this.myWorldClipRect.height = 0.0f
                }
            }
        }
        this.myWorldClipRectInvalid = false
    }

    protected fun updateWorldVisible() {
        if (!this.myWorldVisibleInvalid) return
        if (this.parent != null) {
            // Visible only if this flag and every ancestor's are true; one hidden ancestor hides
            // the whole subtree.
            this.myWorldVisible = this.isVisible && this.parent!!.isWorldVisible()
        } else {
            this.myWorldVisible = this.isVisible
        }

        this.myWorldVisibleInvalid = false
    }

    fun getCustomTransform(): FloatArray? {
        return this.customTransform
    }

    open fun getCompositeColorTransform(): FloatArray? {
        return this.compositeColorTransform
    }

    protected open fun setCompositeColorTransform(value: FloatArray?) {
        this.compositeColorTransform = value
    }

    /**
     * Stores the array reference itself. After editing its entries in place, call
     * customTransformUpdated so the world transform is recomputed.
     */
    fun setCustomTransform(value: FloatArray?) {
        this.customTransform = value
        this.customTransformUpdated()
    }

    /**
     * Color actions.
     */
    @JvmField
    protected var myColor: Int = 0

    @JvmField
    protected var myColorTransformInvalid = false

    open var alpha: Float
        get() = this.myAlpha
        set(value) {
            // Changes only myAlpha and this object's own alpha flag.
            if (kotlin.math.abs(value - this.myAlpha) < EPS) {
                return
            }
            this.myAlpha = value
            this.invalidateWorldAlpha()
        }

    /**
     * Get RGB color value currently assigned to this display object, if any.
     * Basically it means that it's coloring through color transform.
     */
    open fun getColor(): Int {
        return this.myColor
    }

    open fun setColor(value: Int) {
        // myColor starts at 0, so a first call with 0 returns here without creating a color
        // transform.
        if (this.myColor == value) {
            return
        }

        this.myColor = value
        val t = this.requestColorTransform()
        t[0] = 0f
        t[1] = 0f
        t[2] = 0f
        t[3] = 1f

        // Each channel is masked to 8 bits and scaled to 0..1, and bits above 23 are ignored.
        // Example: 0xFF8000 gives red 1.0, green 128/255 ≈ 0.502 and blue 0.
        t[4] = (value shr 16 and 0x0FF) / 255.0f // Red

        t[5] = (value shr 8 and 0x0FF) / 255.0f // Green

        t[6] = (value and 0x0FF) / 255.0f // Blue

        t[7] = 0f

        // updateColorTransform does nothing in this class; subclasses override it to apply the
        // edited array.
        this.updateColorTransform()
    }

    fun setColorLight(color: Int) {
        // Edits the transform in place through ColorTransform.setMixWithColor with a factor of
        // 0.5. myColor is not changed, so a later setColor with the previous value still returns
        // early.
        ColorTransform.instance.setMixWithColor(this.requestColorTransform(), color, 0.5f)
        this.updateColorTransform()
    }

    /**
     * Color transform of this object relative to its parent.
     * Null if not set.
     */
    fun getColorTransform(): FloatArray? {
        return this.myColorTransform
    }

    fun setColorTransform(value: FloatArray?) {
        if (value == null) {
            this.myColorTransform = null
        } else {
            // The object's own array is allocated once and then reused. The stored reference is
            // never the caller's array; the caller's array is passed to ColorTransform.copy
            // together with the object's own array.
            if (this.myColorTransform == null) {
                this.myColorTransform = ColorTransform.instance.createIdentity()
            }
            ColorTransform.instance.copy(value, this.myColorTransform!!)
        }

        this.updateColorTransform()

    }

    open fun invalidateColorTransform() {
        this.myColorTransformInvalid = true
    }

    open fun updateColorTransform() {
        // not implemented
    }

    fun applyColorTransform() {
        this.updateColorTransform()
    }

    open fun dragged() {
        // not implemented
    }

    fun customTransformUpdated() {
        this.invalidateWorldTransform()
    }

    /**
     * Lazily creates an identity transform and returns the live array. Callers write into it and
     * then call updateColorTransform, as setColor does.
     */
    fun requestColorTransform(): FloatArray {
        if (this.myColorTransform == null) {
            this.myColorTransform = ColorTransform.instance.createIdentity()
        }

        return this.myColorTransform!!
    }

    /**
     * Events.
     */
    private var onAdded: Signal<Any?>? = null

    fun getOnAdded(): Signal<Any?> {
        // The signals here are created only on first request. Until then the matching dispatch
        // calls are skipped.
        if (this.onAdded == null) {
            this.onAdded = Signal()
        }

        return this.onAdded!!
    }

    /**
     * The subclass hook runs before listeners, so listeners see any state doAdded sets up.
     */
    fun afterAdded() {
        this.doAdded()
        if (this.onAdded != null) {
            this.onAdded!!.dispatch(null)
        }
    }

    protected open fun doAdded() {
        // not implemented
    }

    private var onRemoved: Signal<Any?>? = null

    fun getOnRemoved(): Signal<Any?> {
        if (this.onRemoved == null) {
            this.onRemoved = Signal()
        }
        return this.onRemoved!!
    }

    private var onWorldTransformChange: Signal<Any?>? = null

    fun getOnWorldTransformChange(): Signal<Any?> {
        if (this.onWorldTransformChange == null) {
            this.onWorldTransformChange = Signal()
        }
        return this.onWorldTransformChange!!
    }

    /**
     * Mirrors afterAdded: doRemoved runs first, then the signal fires if one was requested.
     */
    fun afterRemoved() {
        this.doRemoved()
        if (this.onRemoved != null) {
            this.onRemoved!!.dispatch(null)
        }
    }

    protected open fun doRemoved() {
        // not implemented
    }

    private var onAddedToStage: Signal<Event?>? = null

    fun getOnAddedToStage(): Signal<Event?> {
        if (this.onAddedToStage == null) {
            this.onAddedToStage = Signal()
        }

        return this.onAddedToStage!!
    }

    protected open fun doStageAdded() {
        // not implemented
    }

    private var onRemovedFromStage: Signal<Any?>? = null

    fun getOnRemovedFromStage(): Signal<Any?> {
        if (this.onRemovedFromStage == null) {
            this.onRemovedFromStage = Signal()
        }
        return this.onRemovedFromStage!!
    }

    protected open fun doStageRemoved() {
        // not implemented
    }

    /**
     * Tool for coordinates transformation.
     */
    @JvmOverloads
    fun localToGlobal(source: Point2, result: Point2? = null): Point2 {
        // With no result, a new Point2 is allocated on each call.
        val target = result ?: Point2(0.0f, 0.0f)

        // Here b and c read world entries 3 and 1, which is the swap of their roles among
        // updateWorldTransform's local variables.
        val a = this.getWorldTransform()[0]
        val b = this.getWorldTransform()[3]
        val c = this.getWorldTransform()[1]
        val d = this.getWorldTransform()[4]
        val tx = this.getWorldTransform()[2]
        val ty = this.getWorldTransform()[5]

        // source may be the same object as target
        val sourceX = source.x
        val sourceY = source.y
        // Example: world scale 2 with translation (10, 0) maps local (2, 3) to (14, 6).
        target.x = a * sourceX + c * sourceY + tx
        target.y = d * sourceY + b * sourceX + ty

        return target
    }

    /**
     * Tool for coordinates transformation.
     */
    @JvmOverloads
    fun globalToLocal(source: Point2, result: Point2? = null): Point2 {
        val target = result ?: Point2(0f, 0f)

        val a = this.getWorldTransform()[0]
        val b = this.getWorldTransform()[3]
        val c = this.getWorldTransform()[1]
        val d = this.getWorldTransform()[4]
        val tx = this.getWorldTransform()[2]
        val ty = this.getWorldTransform()[5]

        // Solves the two world equations using the inverse of the 2x2 part, dividing by its
        // determinant. source may be the same object as target.
        val det = a * d - b * c
        // With the same world matrix (a 2, d 2, b 0, c 0, det 4), global (14, 6) gives dx 4 and dy
        // 6, so local (2, 3). A zero scale makes det 0, and the float division then yields
        // infinite or NaN coordinates.
        val dx = source.x - tx
        val dy = source.y - ty
        target.y = (a * dy - b * dx) / det
        target.x = (d * dx - c * dy) / det

        return target
    }

    /**
     * Tool for rectangle transformation.
     */
    fun rectLocalToGlobal(src: Rectangle, result: Rectangle? = null): Rectangle {
        // The temp points are shared by every instance, so their values are only valid until the
        // next call that uses them.
        DisplayObject.ourTempPoint1.x = src.x
        DisplayObject.ourTempPoint1.y = src.y
        DisplayObject.ourTempPoint2.x = src.x + src.width
        DisplayObject.ourTempPoint2.y = src.y + src.height

        // Only the first and opposite corners are mapped. Under rotation or a flip, the result
        // spans those two points rather than bounding all four corners, and its width or height
        // can be negative.
        val p1 = this.localToGlobal(DisplayObject.ourTempPoint1, DisplayObject.ourTempPoint1)
        val p2 = this.localToGlobal(DisplayObject.ourTempPoint2, DisplayObject.ourTempPoint2)

        if (result == null) {
            return Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y)
        } else {
            result.x = p1.x
            result.y = p1.y

            result.width = p2.x - p1.x
            result.height = p2.y - p1.y

            return result
        }
    }

    /**
     * Tool for rectangle transformation.
     */
    fun rectGlobalToLocal(src: Rectangle, result: Rectangle? = null): Rectangle {
        // Fresh points are allocated on each call, unlike rectLocalToGlobal, which works through
        // the shared temp points.
        var p1 = Point2(src.x, src.y)
        var p2 = Point2(src.x + src.width, src.y + src.height)

        p1 = this.globalToLocal(p1, p1)
        p2 = this.globalToLocal(p2, p2)

        if (result == null) {
            return Rectangle(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y)
        } else {
            result.x = p1.x
            result.y = p1.y

            result.width = p2.x - p1.x
            result.height = p2.y - p1.y

            return result
        }
    }

    /**
     * Tool for vector transformation.
     */
    fun distanceLocalToGlobal(dx: Float): Float {
        var p1 = DisplayObject.ourTempPoint1
        p1.x = 0f
        p1.y = 0f

        var p2 = DisplayObject.ourTempPoint2
        p2.x = dx
        p2.y = 0f

        // localToGlobal is called without a result here, so new points are allocated and the temp
        // points serve only as sources.
        p1 = this.localToGlobal(p1)
        p2 = this.localToGlobal(p2)

        // Only the x difference is returned. Under rotation, the vertical component of the mapped
        // vector is dropped. Example: a world scale of 2 turns dx 5 into 10.
        return p2.x - p1.x
    }

    companion object {


        /**
         * Threshold the property setters use to treat a new value as unchanged.
         */
        const val EPS = 1e-8f

        /**
         * Scratch points used by rectLocalToGlobal and distanceLocalToGlobal, shared across all
         * instances.
         */
        private val ourTempPoint1 = Point2()
        private val ourTempPoint2 = Point2()
    }


}
