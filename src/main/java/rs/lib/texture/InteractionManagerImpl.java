/*
 * Routes touches on the stage's thread: dispatch() picks or reuses the captured container, sets
 * its hit flag through hitsContainer(), then walks up the parent chain, setting the event's local
 * point and target before each onMotion dispatch. findTarget() searches children from last to
 * first, so the topmost container wins, and hitTest() turns a stage hit into null. tempPoint is
 * shared scratch for every coordinate conversion, so all calls must stay on the stage's thread,
 * which dispatch() checks first. captured is the only state kept between events, and it is cleared
 * when the touch ends.
 */
package rs.lib.texture;

import java.util.ArrayList;

import rs.lib.core.display.InteractionManager;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Stage;

/**
 * Touch dispatch for a stage. A touch that goes down is given to the topmost interactive
 * container under it, found by hit tests through the world transforms; that target keeps the
 * touch (moves, up and cancel) until it ends, and its hit flag tells whether the pointer is still
 * over it. Each event goes to the target's onMotion signal, in the target's own coordinates, and
 * then bubbles up through the interactive ancestors until a listener consumes it. A touch on no
 * object goes to the stage.
 */
public class InteractionManagerImpl extends InteractionManager {
    private final Point2 tempPoint = new Point2();
    /**
     * The container that holds the current touch from its first down until the last pointer goes
     * up or cancels, or until it leaves the stage; null while no touch is held.
     */
    private DisplayObjectContainer captured;

    public InteractionManagerImpl(Stage stage) {
        super(stage);
    }

    public DisplayObjectContainer getCaptured() {
        return this.captured;
    }

    public void dispatch(RsMotionEvent e, long time) {
        this.getStage().getThreadController().checkThread();
        DisplayObjectContainer target;
        // Only the first pointer going down picks a new target; a later finger's
        // ACTION_POINTER_DOWN has a pointer count of 2 or more, so it takes the else branch and
        // goes to the container already captured.
        if (e.isDown() && e.getMotionEvent().getPointerCount() == 1) {
            // Clears any capture left from an earlier touch whose up never arrived, resetting that
            // container's hit flag before a new target is chosen.
            releaseCaptured();
            target = hitTest(e.getStageX(), e.getStageY());
            // a touch on no object goes to the stage itself, when it listens
            if (target == null && this.getStage().isInteractive()) target = this.getStage();
            this.captured = target;
            if (target != null) target.setHit(true);
        } else {
            target = this.captured;
            if (target != null) {
                // A target that left the stage while pressed gets nothing more.
                if (target.getStage() == null || target.isDisposed()) {
                    releaseCaptured();
                    return;
                }
                // The captured target still gets events when the pointer drags off it; only its
                // hit flag follows the pointer.
                target.setHit(hitsContainer(target, e.getStageX(), e.getStageY()));
            }
        }
        if (target == null) return;

        DisplayObjectContainer current = target;
        // Non-interactive ancestors get no dispatch, but the walk goes on to their parents; the
        // local point is recomputed for each listener, so e.getX() differs at each level.
        while (current != null && !e.consumed) {
            if (current.isInteractive()) {
                this.tempPoint.setXY(e.getStageX(), e.getStageY());
                current.globalToLocal(this.tempPoint, this.tempPoint);
                e.setLocalPoint(this.tempPoint.getX(), this.tempPoint.getY());
                e.setTarget(current);
                current.getOnMotion().dispatch(e);
            }
            current = current.parent;
        }

        int action = e.getMotionEvent().getActionMasked();
        // ACTION_POINTER_UP lifts only one of several fingers, so the capture stays; ACTION_UP and
        // ACTION_CANCEL end the touch and release it after the listeners have seen the event.
        if (e.isUp() && (action != android.view.MotionEvent.ACTION_POINTER_UP)) {
            releaseCaptured();
        }
    }

    private void releaseCaptured() {
        if (this.captured != null) {
            this.captured.setHit(false);
            this.captured = null;
        }
    }

    @Override
    public DisplayObjectContainer hitTest(float x, float y) {
        DisplayObjectContainer target = findTarget(this.getStage(), x, y);
        // the stage itself is no object: a touch there hits nothing
        return target == this.getStage() ? null : target;
    }

    private DisplayObjectContainer findTarget(DisplayObjectContainer container, float x, float y) {
        // An invisible container hides its whole subtree from hits.
        if (!container.isVisible()) return null;
        ArrayList<DisplayObject> children = container.getChildren();
        // The last child added is tested first, so the first match is the topmost one, and a
        // deeper interactive container wins over its ancestor.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            // Plain display objects cannot be targets; they count only toward a parent's area in
            // hitsContainer().
            if (!(child instanceof DisplayObjectContainer)) continue;
            DisplayObjectContainer found = findTarget((DisplayObjectContainer) child, x, y);
            if (found != null) return found;
        }
        // Example: an interactive button holding a non-interactive label container; findTarget
        // returns null for the label, and the button is then tested through hitsContainer, which
        // includes the label's area.
        if (container.isInteractive() && hitsContainer(container, x, y)) {
            return container;
        }
        return null;
    }

    /**
     * A container is hit inside its own hit area, or where one of its visible descendants is.
     */
    private boolean hitsContainer(DisplayObjectContainer container, float x, float y) {
        // Every test converts the same stage point into the tested object's own space, overwriting
        // tempPoint, so the point is reset from x and y before each conversion.
        this.tempPoint.setXY(x, y);
        container.globalToLocal(this.tempPoint, this.tempPoint);
        if (container.hitTest(this.tempPoint.getX(), this.tempPoint.getY())) return true;
        ArrayList<DisplayObject> children = container.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject child = children.get(i);
            // Invisible children and their subtrees add nothing to the area.
            if (!child.isVisible()) continue;
            if (child instanceof DisplayObjectContainer) {
                if (hitsContainer((DisplayObjectContainer) child, x, y)) return true;
            } else if (child.wantHitTest()) {
                this.tempPoint.setXY(x, y);
                child.globalToLocal(this.tempPoint, this.tempPoint);
                if (child.hitTest(this.tempPoint.getX(), this.tempPoint.getY())) return true;
            }
        }
        return false;
    }
}
