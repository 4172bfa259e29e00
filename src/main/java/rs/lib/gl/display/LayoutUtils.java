/*
 * Makes a child's membership in a parent match a boolean, adding or removing it only when that
 * changes something, so repeated calls with the same flag do nothing.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Puts a child into a parent or takes it out, following a flag, so that callers can state what
 * should be shown without checking what already is.
 */
public final class LayoutUtils {
    private LayoutUtils() {
    }

    public static void applyLayout(DisplayObjectContainer parent, DisplayObject child, boolean attached) {
        applyLayout(parent, child, attached, -1);
    }

    /**
     * An index of -1 appends. A child already in the parent stays where it is.
     */
    public static void applyLayout(DisplayObjectContainer parent, DisplayObject child, boolean attached, int index) {
        if (attached) {
            // Returning here keeps an attached child at its current index, even when another index
            // is asked for.
            if (child.parent == parent) return;
            if (index == -1) {
                parent.addChild(child);
            } else {
                parent.addChildAt(child, index);
            }
        } else if (child.parent == parent) {
            parent.removeChild(child);
        }
    }
}
