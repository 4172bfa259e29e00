/*
 * Wraps an Android MotionEvent. The stage point is fixed at construction from the pointer at the
 * action index, while x and y are rewritten through setLocalPoint() as the event bubbles. isDown,
 * isMove, isUp and isCancel classify the masked action, so first-pointer and extra-pointer actions
 * are both counted.
 */
package rs.lib.texture;

import android.view.MotionEvent;

import rs.lib.event.Event;

/**
 * A touch on the stage. The stage coordinates are the surface's pixel coordinates of the pointer
 * that acted; getX/getY are the same point in the coordinate space of the object that currently
 * receives the event. A listener sets consumed to stop the event from bubbling to the parents,
 * and handled when it acted on it.
 */
public class RsMotionEvent extends Event {
    public static final String TYPE = "motion";

    private final MotionEvent motionEvent;
    private final long time;
    private final float stageX;
    private final float stageY;
    private float x;
    private float y;
    public boolean consumed;
    public boolean handled;

    public RsMotionEvent(MotionEvent motionEvent, long time) {
        super(TYPE);
        this.motionEvent = motionEvent;
        this.time = time;
        // The action index is the pointer that went down or up; for ACTION_MOVE it is 0, so a move
        // reports the first pointer's position.
        int index = motionEvent.getActionIndex();
        this.stageX = motionEvent.getX(index);
        this.stageY = motionEvent.getY(index);
        // Until a dispatcher sets a local point, getX and getY equal the stage point.
        this.x = this.stageX;
        this.y = this.stageY;
    }

    public final MotionEvent getMotionEvent() {
        return this.motionEvent;
    }

    public final long getTime() {
        return this.time;
    }

    public final float getStageX() {
        return this.stageX;
    }

    public final float getStageY() {
        return this.stageY;
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setLocalPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * ACTION_POINTER_DOWN counts as down too; InteractionManagerImpl uses the pointer count to
     * tell the first finger from a later one.
     */
    public final boolean isDown() {
        int action = this.motionEvent.getActionMasked();
        return action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN;
    }

    public final boolean isMove() {
        return this.motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    /**
     * A cancel ends the touch too, so it counts as up; callers tell them apart by the action.
     */
    public final boolean isUp() {
        int action = this.motionEvent.getActionMasked();
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL;
    }

    public final boolean isCancel() {
        return this.motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL;
    }

    @Override
    public String toString() {
        return "RsMotionEvent, action=" + this.motionEvent.getActionMasked() + ", stageX=" + this.stageX + ", stageY=" + this.stageY + ", x=" + this.x + ", y=" + this.y;
    }
}
