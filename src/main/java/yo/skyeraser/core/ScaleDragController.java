/*
 * Interprets touch streams as pinch-zoom or drag and reports each step as a fresh incremental
 * Matrix to a listener, which must combine it with the transform it already holds. A small state
 * machine decides which applies. Once a second finger lands, the state moves off END; the
 * ScaleGestureDetector can then switch it to SCALE. A move in PRE_END arms DRAG at the current
 * position, so the next move translates without a jump. Lifting a finger re-picks the tracked
 * pointer and returns to PRE_END. The accumulated scale product is kept in scale and bounded
 * between minScale and 100.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import yo.skyeraser.log.SkyEraserLog;

public class ScaleDragController {

    public OnScaleListener scaleListener;

    public OnDragListener dragListener;

    /**
     * Stays 0 until setMinScale, so zooming out is then limited only by the factor staying
     * positive.
     */
    private float minScale;

    private float lastX;

    private float lastY;

    /**
     * Pointer whose movement drives dragging; -1 after reset().
     */
    private int activePointerId;

    /**
     * Set by the first DOWN and never cleared, so after any touch it no longer blocks MOVE
     * handling.
     */
    private boolean touchStarted;

    private Matrix scaleMatrix = new Matrix();

    private Matrix dragMatrix = new Matrix();

    /**
     * END means no multi-finger gesture; single-finger MOVE events are then not consumed.
     */
    private GestureState state = GestureState.END;

    private final ScaleGestureHandler scaleHandler = new ScaleGestureHandler();

    private final ScaleGestureDetector scaleDetector;

    private float scale = 1.0f;

    public interface OnDragListener {

        void onDrag(Matrix dragMatrix);
    }

    private enum GestureState {
        SCALE,
        DRAG,
        PRE_END,
        END
    }

    private class ScaleGestureHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float lastFocusX = 0.0f;

        private float lastFocusY = 0.0f;

        ScaleGestureHandler() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A step that would leave [minScale, 100] is skipped. Returning true still makes the
            // detector treat the event as handled, so that step's factor is discarded rather than
            // accumulated.
            float newScale = ScaleDragController.this.scale * detector.getScaleFactor();
            float min = ScaleDragController.this.minScale;
            boolean belowMin = newScale < min;
            boolean aboveMax = newScale > 100.0f;
            if (belowMin || aboveMax) {
                SkyEraserLog.info("DrawingView::DrawingViewScaleAndDragController", "onScale: min=%b, max=%b", belowMin, aboveMax);
                return true;
            }
            ScaleDragController.this.scale = newScale;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            // Scale around the focus point and follow the focus movement since the last event
            ScaleDragController.this.scaleMatrix.reset();
            // Example: focus (100, 100), previous focus (90, 100), factor 2: the focus point maps
            // to (0, 0), stays (0, 0), then lands at (110, 100), so the content zooms about the
            // fingers and pans 10 with them.
            ScaleDragController.this.scaleMatrix.postTranslate(-focusX, -focusY);
            ScaleDragController.this.scaleMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            float dx = focusX - this.lastFocusX;
            float dy = focusY - this.lastFocusY;
            ScaleDragController.this.scaleMatrix.postTranslate(focusX + dx, focusY + dy);
            this.lastFocusX = focusX;
            this.lastFocusY = focusY;
            if (ScaleDragController.this.scaleListener != null) {
                ScaleDragController.this.scaleListener.onScale(ScaleDragController.this.scaleMatrix);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Seeding the last focus here makes the first onScale's pan delta zero.
            ScaleDragController.this.setState(GestureState.SCALE);
            this.lastFocusX = detector.getFocusX();
            this.lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ScaleDragController.this.setState(GestureState.PRE_END);
        }
    }

    public interface OnScaleListener {

        void onScale(Matrix scaleMatrix);
    }

    public ScaleDragController(Context ctx) {
        this.scaleDetector = new ScaleGestureDetector(ctx, this.scaleHandler);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only UP and the first DOWN return false, which leaves an untouched tap for others to handle.
        switch (motionEvent.getActionMasked()) {
            // A new gesture does not reset state, so one left over from an earlier gesture that
            // ended without UP or CANCEL carries into it.
            case MotionEvent.ACTION_DOWN:
                this.activePointerId = motionEvent.getPointerId(0);
                this.lastX = motionEvent.getX();
                this.lastY = motionEvent.getY();
                this.touchStarted = true;
                return false;
            case MotionEvent.ACTION_UP:
                // A gesture that never left END returns false so single taps and strokes pass
                // through; a finished pinch or drag is consumed.
                if (this.state == GestureState.END) {
                    reset();
                    return false;
                }
                reset();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!this.touchStarted) {
                    return false;
                }
                if (this.state == GestureState.END) {
                    return false;
                }
                // The detector may switch state here through onScaleBegin or onScaleEnd, so the
                // checks below look at it again.
                this.scaleDetector.onTouchEvent(motionEvent);
                if (this.state == GestureState.END) {
                    return true;
                }
                if (this.state == GestureState.SCALE) {
                    return true;
                }
                return handleDrag(motionEvent);
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                this.scaleDetector.onTouchEvent(motionEvent);
                // A second finger moves out of END, so the next MOVE either starts scaling or arms
                // a drag.
                setState(GestureState.PRE_END);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                this.scaleDetector.onTouchEvent(motionEvent);
                // The detector still sees the lifting pointer, and handleDrag then only sets
                // PRE_END so the remaining finger re-arms without a jump.
                onPointerUp(motionEvent);
                handleDrag(motionEvent);
                return true;
            default:
                return true;
        }
    }

    /**
     * When the tracked pointer lifts, the one at index 1 (if index 0 lifted) or index 0 takes
     * over. In both branches lastX/lastY are re-read so the next drag delta starts from the
     * current position.
     */
    private void onPointerUp(MotionEvent motionEvent) {
        int index = motionEvent.getActionIndex();
        if (motionEvent.getPointerId(index) == this.activePointerId) {
            // The active pointer went up, continue with the other one
            this.activePointerId = motionEvent.getPointerId(index == 0 ? 1 : 0);
            int pointerIndex = motionEvent.findPointerIndex(this.activePointerId);
            this.lastX = motionEvent.getX(pointerIndex);
            this.lastY = motionEvent.getY(pointerIndex);
            return;
        }
        int pointerIndex = motionEvent.findPointerIndex(this.activePointerId);
        this.lastX = motionEvent.getX(pointerIndex);
        this.lastY = motionEvent.getY(pointerIndex);
    }

    /**
     * In PRE_END it only records the position and enters DRAG. In DRAG it emits the movement since
     * the last event. In other states it does nothing.
     */
    private boolean handleDrag(MotionEvent motionEvent) {
        int pointerIndex = motionEvent.findPointerIndex(this.activePointerId);
        float x = motionEvent.getX(pointerIndex);
        float y = motionEvent.getY(pointerIndex);
        float dx = motionEvent.getX(pointerIndex) - this.lastX;
        float dy = motionEvent.getY(pointerIndex) - this.lastY;
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            setState(GestureState.PRE_END);
            return true;
        }
        switch (this.state) {
            case PRE_END:
                setState(GestureState.DRAG);
                this.lastX = x;
                this.lastY = y;
                return true;
            case DRAG:
                this.dragMatrix.reset();
                // The two translations collapse to translate(dx, dy). Example: last (50, 50), now
                // (58, 47) gives a shift of (8, -3).
                this.dragMatrix.postTranslate(-this.lastX, -this.lastY);
                this.dragMatrix.postTranslate(this.lastX + dx, this.lastY + dy);
                if (this.dragListener != null) {
                    this.dragListener.onDrag(this.dragMatrix);
                }
                this.lastX = x;
                this.lastY = y;
                return true;
            default:
                return true;
        }
    }

    private void setState(GestureState queued) {
        this.state = queued;
    }

    /**
     * Scale and touchStarted are kept; only the gesture is ended.
     */
    public void reset() {
        setState(GestureState.END);
        this.lastX = 0.0f;
        this.lastY = 0.0f;
        this.activePointerId = -1;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getScale() {
        return this.scale;
    }

    /**
     * Lets the owner sync the accumulated scale used for the min and max checks with its own
     * transform.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
}
