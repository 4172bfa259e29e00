/*
 * Feeds touch points into a single reusable SkyEraseStroke while the DrawingView is in
 * COLOR_ERASER or SELECT_SKY_PIXEL state, and draws it while it is active. createStroke must run
 * before such a touch-down, because setupStroke configures the prepared stroke without a null
 * check. A DOWN in one of those states makes the prepared stroke active with the view's padding,
 * layout direction, inverted draw matrix, draw cache and scale. MOVE adds points, and UP only
 * drops the active reference, so the same prepared stroke is reused by the next touch.
 */
package yo.skyeraser.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import rs.lib.util2.LayoutDirectionUtils;
import yo.skyeraser.stroke.SkyEraseStroke;

public class StrokeController {

    private final DrawingView drawingView;

    private SkyEraseStroke preparedStroke;

    private int direction;

    private float zoom;

    private SkyEraseStroke activeStroke;

    private final float density;

    public StrokeController(DrawingView drawingView) {
        this.drawingView = drawingView;
        this.density = drawingView.getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * The direction set here is replaced by the view's layout direction on every touch-down in
     * setupStroke.
     */
    public void createStroke() {
        this.preparedStroke = new SkyEraseStroke();
        this.preparedStroke.setDirection(this.direction);
    }

    /**
     * After this, a touch-down in a stroke state fails until createStroke is called again.
     */
    public void releaseStroke() {
        if (this.preparedStroke != null) {
            this.preparedStroke.release();
            this.preparedStroke = null;
        }
    }

    /**
     * Compared with getAction unmasked, so extra-finger events fall to default and are ignored.
     */
    public void onTouchEvent(MotionEvent motionEvent, float relativeX, float relativeY) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isStrokeState()) {
                    this.activeStroke = setupStroke();
                    // Size is density divided by zoom, truncated. Example: density 3 and zoom 2
                    // give 1, while zoom above density gives 0. With zoom still 0 the float
                    // division is infinite and the cast yields Integer.MAX_VALUE.
                    this.activeStroke.setSize((int) ((this.density * 1.0f) / this.zoom));
                    this.activeStroke.addPoint(relativeX, relativeY);
                    return;
                }
                return;
            case MotionEvent.ACTION_UP:
                clearActiveStroke();
                return;
            case MotionEvent.ACTION_MOVE:
                if (this.activeStroke != null) {
                    this.activeStroke.addPoint(relativeX, relativeY);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private boolean isStrokeState() {
        switch (this.drawingView.getState()) {
            case COLOR_ERASER:
            case SELECT_SKY_PIXEL:
                return true;
            default:
                return false;
        }
    }

    /**
     * The null default cannot come back through onTouchEvent, since isStrokeState admits only
     * these same two states.
     */
    private SkyEraseStroke setupStroke() {
        SkyEraseStroke stroke = null;
        switch (this.drawingView.getState()) {
            case COLOR_ERASER:
            case SELECT_SKY_PIXEL:
                SkyEraseStroke prepared = this.preparedStroke;
                prepared.setActive(true);
                prepared.setOffset(this.drawingView.getPaddingX(), this.drawingView.getPaddingY());
                prepared.setDirection(LayoutDirectionUtils.getDirection(this.drawingView));
                prepared.setMatrix(this.drawingView.getInvertedDrawMatrix());
                prepared.setDrawCache(this.drawingView.getDrawCache());
                prepared.setScale(this.drawingView.getPhotoScale() + 3.0f);
                return prepared;
            default:
                return stroke;
        }
    }

    public void clearActiveStroke() {
        this.activeStroke = null;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Draws nothing between touches, since UP clears activeStroke.
     */
    public void draw(Canvas canvas) {
        if (this.activeStroke != null) {
            this.activeStroke.draw(canvas);
        }
    }
}
