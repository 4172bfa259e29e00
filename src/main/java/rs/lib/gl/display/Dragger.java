/*
 * Listens to the target's motion signal. A down starts a drag and records the point, each move
 * adds the pointer's travel since the last event to the target's x and y, and an up ends the drag.
 * Points are converted into the parent's space because x and y are measured there. Every motion
 * event is consumed and then passed to the handler.
 */
package rs.lib.gl.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.RsMotionEvent;

/**
 * Lets the user drag a container: while a touch that went down on it moves, the container follows
 * the pointer in its parent's coordinates. The handler gets every touch of the container.
 */
public class Dragger {
    public interface DragHandler {
        void handle(RsMotionEvent e);
    }

    private DisplayObjectContainer target;
    private DragHandler handler;
    private boolean dragging;
    private final Point2 lastPoint = new Point2();
    private final Point2 point = new Point2();

    private final EventListener<Event> motionListener = event -> onMotion((RsMotionEvent) event);

    public void attach(DisplayObjectContainer target, DragHandler handler) {
        // One target per Dragger: release() must come before attaching to another one.
        if (this.target != null) throw new IllegalStateException("Dragger is already attached");
        this.target = target;
        this.handler = handler;
        target.setInteractive(true);
        target.getOnMotion().add(this.motionListener);
    }

    public void release() {
        if (this.target == null) return;
        this.target.getOnMotion().remove(this.motionListener);
        this.target = null;
        this.handler = null;
        this.dragging = false;
    }

    private void onMotion(RsMotionEvent e) {
        if (e.isDown()) {
            this.dragging = true;
            toParent(e, this.lastPoint);
        } else if (e.isMove() && this.dragging) {
            toParent(e, this.point);
            this.target.setX(this.target.getX() + this.point.getX() - this.lastPoint.getX());
            this.target.setY(this.target.getY() + this.point.getY() - this.lastPoint.getY());
            // The new point becomes the base for the next move, so each move applies only its own
            // travel.
            this.lastPoint.copyFrom(this.point);
        } else if (e.isUp()) {
            this.dragging = false;
        }
        e.consumed = true;
        if (this.handler != null) this.handler.handle(e);
    }

    private void toParent(RsMotionEvent e, Point2 result) {
        result.setXY(e.getStageX(), e.getStageY());
        // Without a parent, the stage point is used as it is.
        if (this.target.parent != null) this.target.parent.globalToLocal(result, result);
    }
}
