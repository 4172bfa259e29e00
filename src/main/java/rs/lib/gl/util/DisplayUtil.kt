/*
 * Measures, sizes and searches display objects by their runtime type. getWidth(), getHeight() and
 * setSize() dispatch to the type's own size and fall back on childrenBox() for other containers.
 * childrenBox() measures each child with getWidth() and getHeight() in turn, so nested containers
 * are measured recursively. contains() walks the tree upward and findChild() walks it downward.
 */
package rs.lib.gl.util

import rs.lib.display.DisplayObject
import rs.lib.display.DisplayObjectContainer
import rs.lib.gl.control.Control
import rs.lib.gl.sprite.SlicedSprite
import rs.lib.gl.sprite.Sprite
import rs.lib.gl.ui.UiContainer
import rs.lib.texture.TexturedShape
import rs.lib.texture.text.TextField

/**
 * Size and search helpers that work on any display object. A size is the one the object's own
 * class reports; a plain container measures the box of its children in its own coordinates.
 */
object DisplayUtil {

    fun getWidth(obj: DisplayObject): Float {
        // The first matching branch wins, so an object that is both a Control and a UiContainer is
        // measured as a Control. Any other object that is not a container measures 0.
        return when (obj) {
            is Control -> obj.width
            is UiContainer -> obj.getWidth()
            is TexturedShape -> obj.getWidth()
            is SlicedSprite -> obj.getWidth()
            is Sprite -> obj.getWidth()
            is TextField -> obj.getTextWidth()
            is DisplayObjectContainer -> {
                val box = childrenBox(obj)
                box[2] - box[0]
            }
            else -> 0f
        }
    }

    fun getHeight(obj: DisplayObject): Float {
        return when (obj) {
            is Control -> obj.height
            is UiContainer -> obj.getHeight()
            is TexturedShape -> obj.getHeight()
            is SlicedSprite -> obj.getHeight()
            is Sprite -> obj.getHeight()
            is TextField -> obj.getTextHeight()
            is DisplayObjectContainer -> {
                val box = childrenBox(obj)
                box[3] - box[1]
            }
            else -> 0f
        }
    }

    /**
     * Objects that can take a size get it; any other container is scaled so that its children's
     * box fills the size.
     */
    fun setSize(obj: DisplayObject, width: Float, height: Float) {
        when (obj) {
            is Control -> obj.setSize(width, height)
            is UiContainer -> obj.setSize(width, height)
            is TexturedShape -> obj.setSize(width, height)
            is SlicedSprite -> obj.setSize(width, height)
            is DisplayObjectContainer -> {
                // For example, children spanning 50 wide, set to width 100, give scaleX 2. An axis
                // whose box is 0, as with no visible children, keeps its scale. Objects of no
                // listed type that are not containers are left unchanged.
                val box = childrenBox(obj)
                val w = box[2] - box[0]
                val h = box[3] - box[1]
                if (w > 0) obj.scaleX = width / w
                if (h > 0) obj.scaleY = height / h
            }
        }
    }

    /**
     * True when obj is the container itself or lies somewhere below it.
     */
    fun contains(container: DisplayObject, obj: DisplayObject?): Boolean {
        var o = obj
        // Follows the parent chain from obj, so a null obj, or one outside the container, gives
        // false.
        while (o != null) {
            if (o === container) return true
            o = o.parent
        }
        return false
    }

    /**
     * Depth-first search by name below the container, children before grandchildren of later
     * children.
     */
    fun findChild(container: DisplayObjectContainer, name: String): DisplayObject? {
        val children = container.children
        // Each child is tested before its subtree, and its subtree before the next sibling. With
        // children A and B and C inside A, the order is A, C, B, and the first match wins.
        for (i in children.indices) {
            val child = children[i]
            if (name == child.name) return child
            if (child is DisplayObjectContainer) {
                val found = findChild(child, name)
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Left, top, right and bottom of the visible children, in the container's coordinates.
     */
    private fun childrenBox(container: DisplayObjectContainer): FloatArray {
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        val children = container.children
        for (i in children.indices) {
            val child = children[i]
            if (!child.isVisible) continue
            // The left and top edges subtract the pivot scaled by the child's scale: x 10, pivotX
            // 5 and scaleX 2 give a left edge of 0. A child 20 wide of a type other than
            // TexturedShape or Sprite then reaches 40.
            val x = child.x - child.pivotX * child.scaleX
            val y = child.y - child.pivotY * child.scaleY
            left = Math.min(left, x)
            top = Math.min(top, y)
            // Shapes and sprites already report their size with their own scale.
            val scaled = child is TexturedShape || child is Sprite
            right = Math.max(right, x + getWidth(child) * (if (scaled) 1f else Math.abs(child.scaleX)))
            bottom = Math.max(bottom, y + getHeight(child) * (if (scaled) 1f else Math.abs(child.scaleY)))
        }
        // With no visible children the extremes never moved, so left is still above right and the
        // box is empty.
        if (left > right) return floatArrayOf(0f, 0f, 0f, 0f)
        return floatArrayOf(left, top, right, bottom)
    }
}
