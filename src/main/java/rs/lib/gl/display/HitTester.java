/*
 * Decides whether a hit-test result still counts for a subtree: the target must be attached to a
 * stage and must reach root by walking parent links.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Tells whether an object found by a hit test belongs to a given part of the display tree.
 */
public final class HitTester {
    public static final HitTester instance = new HitTester();

    private HitTester() {
    }

    /**
     * True when target is root itself or lies inside it, and is still on a stage.
     */
    public boolean isValidHit(DisplayObjectContainer root, DisplayObject target) {
        // A detached object fails at once, even if its parents still include root.
        if (target.getStage() == null) return false;
        DisplayObject current = target;
        while (current != null) {
            if (current == root) return true;
            current = current.parent;
        }
        return false;
    }
}
