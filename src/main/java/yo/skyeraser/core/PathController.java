/*
 * Turns single-finger touches into freehand strokes on the photo, keeps the finished strokes as an
 * undo stack and renders them onto caller-supplied canvases. A stroke grows in the shared current
 * Path from DOWN through MOVE events. On UP it is kept only if its bounds overlap the photo's
 * rectangle in view coordinates. The kept stroke is stored as a PathRecord holding copies of the
 * path and of penPaint, plus the pen type. setPenType should run before drawing, because
 * penPaint's color and blend mode come only from it, while the stroke width is re-read from the
 * DrawingView on every DOWN.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import yo.skyeraser.log.SkyEraserLog;

public class PathController {

    private final DrawingView drawingView;

    private final Path path;

    private final Paint strokePaint;

    private final Paint maskPaint;

    private final Paint penPaint;

    private final PorterDuffXfermode srcXfermode;

    private final Paint tempPaint;

    private final Canvas canvas;

    /**
     * Saved strokes, oldest first; the undo methods and getLastRecord all work on the tail.
     */
    private List<PathRecord> records = new ArrayList<>();

    /**
     * True from DOWN until UP or cancel(); it is not cleared by reset().
     */
    private boolean drawing;

    /**
     * Starts at 0, which matches neither pen branch in setPenType, so penPaint keeps its
     * constructor settings until a type is set.
     */
    private int penType;

    private PathListener listener;

    /**
     * Returns true for DOWN, UP and MOVE and false for anything else. Coordinates are expected in
     * the same space as the padding-offset photo rectangle used by isPathInsidePhoto. The listener
     * hears onPathStarted on every DOWN but onPathSaved only for strokes that are kept.
     */
    public boolean onTouchEvent(MotionEvent motionEvent, float relativeX, float relativeY) {
        float penStrokeWidth = this.drawingView.getPenStrokeWidth();
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (this.listener != null) {
                    this.listener.onPathStarted();
                }
                this.path.moveTo(relativeX, relativeY);
                // The tiny segment makes the path non-empty, so a tap without MOVE is still saved
                // and drawn as a round-capped dot; a bare moveTo would count as empty.
                this.path.rLineTo(0.1f, 0.1f);
                // Width is copied into penPaint here, and savePath copies penPaint, so a width
                // change mid-stroke applies from the next stroke on.
                this.penPaint.setStrokeWidth(penStrokeWidth);
                this.drawing = true;
                return true;
            case MotionEvent.ACTION_UP:
                this.drawing = false;
                if (!this.path.isEmpty()) {
                    boolean inside = isPathInsidePhoto();
                    // RectF.intersect returns false when there is no overlap, so such a path is
                    // not saved. It is discarded instead, and the current path is reset.
                    if (!inside) {
                        SkyEraserLog.info("PathController", "onTouchEvent: skipping path cause out of rect.");
                        this.path.reset();
                        return true;
                    }
                    // savePath already resets the path, so the reset below only repeats it.
                    savePath();
                    if (this.listener != null && inside) {
                        this.listener.onPathSaved();
                    }
                    this.path.reset();
                    return true;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                this.path.lineTo(relativeX, relativeY);
                return true;
            default:
                // getAction is compared unmasked, so pointer-down and pointer-up of further
                // fingers land here and are not consumed.
                return false;
        }
    }

    /**
     * Removes the newest record, like undo(); on an empty stack it does nothing.
     */
    public void popPathRecord() {
        SkyEraserLog.info("PathController", "popPathRecord");
        if (!this.records.isEmpty()) {
            this.records.remove(this.records.size() - 1);
        }
    }

    private void savePath() {
        SkyEraserLog.debug("PathController", "onSavePath");
        PathRecord record = new PathRecord();
        record.path = new Path(this.path);
        record.paint = new Paint(this.penPaint);
        record.penType = this.penType;
        this.records.add(record);
        this.path.reset();
    }

    /**
     * Example: padding (20, 40) and a 1000x800 photo give the rectangle (20, 40, 1020, 840); a
     * stroke bounded by (0, 0, 10, 10) fails, so it is dropped. Bounds come from control points
     * (exact=false), and edges that only touch do not count as overlap.
     */
    private boolean isPathInsidePhoto() {
        RectF bounds = new RectF();
        this.path.computeBounds(bounds, false);
        return new RectF(this.drawingView.getPaddingX(), this.drawingView.getPaddingY(), this.drawingView.getPaddingX() + this.drawingView.getPhoto().getWidth(), this.drawingView.getPaddingY() + this.drawingView.getPhoto().getHeight()).intersect(bounds);
    }

    /**
     * The live path is drawn first, so every saved record paints over it.
     */
    public void drawAll(Canvas canvas) {
        canvas.drawPath(this.path, this.penPaint);
        for (PathRecord record : this.records) {
            canvas.drawPath(record.path, record.paint);
        }
    }

    public void drawCurrentPath(Canvas canvas) {
        canvas.drawPath(this.path, this.penPaint);
    }

    /**
     * Needs at least one record; on an empty stack get(-1) throws IndexOutOfBoundsException.
     */
    public void drawLastRecord(Canvas canvas) {
        PathRecord record = this.records.get(this.records.size() - 1);
        canvas.drawPath(record.path, record.paint);
    }

    /**
     * The live path is drawn with SRC, so its pixels replace what is under it. For pen type 1 the
     * mask is then applied with DST_IN, which keeps the canvas only where maskBitmap has alpha.
     */
    public void drawPreview(Canvas canvas, Bitmap maskBitmap) {
        this.tempPaint.set(this.penPaint);
        this.tempPaint.setXfermode(this.srcXfermode);
        canvas.drawPath(this.path, this.tempPaint);
        if (this.penType == 1) {
            canvas.drawBitmap(maskBitmap, 0.0f, 0.0f, this.maskPaint);
        }
    }

    public void cancel() {
        SkyEraserLog.info("PathController", "cancel");
        this.path.reset();
        this.drawing = false;
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    public void undo() {
        SkyEraserLog.info("PathController", "undo: stack size %d", Integer.valueOf(this.records.size()));
        if (this.records.isEmpty()) {
            SkyEraserLog.info("PathController", "undo: nothing to do");
            return;
        }
        this.records.remove(this.records.size() - 1);
    }

    /**
     * Any other type is stored but leaves penPaint's color and mode as they were. Saved records
     * are unaffected because each one holds its own Paint copy.
     */
    public void setPenType(int type) {
        SkyEraserLog.info("PathController", "setPenType: type=%d", Integer.valueOf(type));
        this.penType = type;
        switch (this.penType) {
            case 1:
                this.penPaint.setColor(-2359296);
                this.penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                return;
            case 2:
                // Color 0 with SRC writes transparent pixels where the path runs.
                this.penPaint.setColor(0);
                this.penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                return;
            default:
                return;
        }
    }

    /**
     * Every record is drawn in SRC mode into the cleared preview bitmap. Pen type 2 records are
     * also drawn straight onto the canvas with their own paint. Only after all records is the
     * preview clipped by the mask (DST_IN) and composited onto the canvas, so the mask limits
     * every record at once.
     */
    public void drawResult(Canvas canvas, Bitmap preview, Bitmap maskBitmap) {
        SkyEraserLog.info("PathController", "drawResult");
        preview.eraseColor(0);
        Canvas previewCanvas = new Canvas(preview);
        Paint paint = new Paint();
        PorterDuffXfermode sourcePortDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        for (PathRecord record : this.records) {
            paint.set(record.paint);
            paint.setXfermode(sourcePortDuff);
            previewCanvas.drawPath(record.path, paint);
            if (record.penType == 2) {
                canvas.drawPath(record.path, record.paint);
            }
        }
        previewCanvas.drawBitmap(maskBitmap, 0.0f, 0.0f, this.maskPaint);
        canvas.drawBitmap(preview, 0.0f, 0.0f, null);
    }

    public void reset() {
        SkyEraserLog.info("PathController", "reset");
        this.records.clear();
        this.path.reset();
    }

    public PathRecord getLastRecord() {
        return this.records.get(this.records.size() - 1);
    }

    /**
     * Sums stroke width plus measured length over pen type 1 records only, truncating to int after
     * each addition. Example: width 10 and length 25.7 add 10, then 35 after truncating 35.7. A
     * zero-length record still adds its width.
     */
    public int getRedPathLength() {
        SkyEraserLog.debug("PathController", "getRedPathLength: stack size=%d", Integer.valueOf(this.records.size()));
        if (this.records.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < this.records.size(); i++) {
            PathRecord record = this.records.get(i);
            if (record.penType == 1) {
                Path path = record.path;
                Paint paint = record.paint;
                float length = new PathMeasure(path, false).getLength();
                total = (int) (total + paint.getStrokeWidth());
                if (length > 0.0f) {
                    total = (int) (((float) total) + length);
                }
            }
        }
        SkyEraserLog.debug("PathController", "getRedPathLength: result=%d", Integer.valueOf(total));
        return total;
    }

    public boolean hasPath() {
        return !this.path.isEmpty();
    }

    public int getPenType() {
        return this.penType;
    }

    /**
     * Unlike reset(), this keeps the current in-progress path.
     */
    public void clearRecords() {
        this.records.clear();
    }

    public boolean isDrawing() {
        return this.drawing;
    }

    public PathController(DrawingView drawingView) {
        this.drawingView = drawingView;
        this.path = new Path();
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.strokePaint.setAntiAlias(false);
        this.penPaint = new Paint();
        this.penPaint.setStyle(Paint.Style.STROKE);
        this.penPaint.setStrokeJoin(Paint.Join.ROUND);
        this.penPaint.setStrokeCap(Paint.Cap.ROUND);
        this.penPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        this.penPaint.setAntiAlias(false);
        this.maskPaint = new Paint();
        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        this.tempPaint = new Paint();
        this.srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        this.canvas = new Canvas();
    }

    /**
     * One saved stroke; the path and paint are copies taken at save time.
     */
    public static class PathRecord {

        Path path;

        public Paint paint;

        public int penType;
    }

    public interface PathListener {
        void onPathSaved();

        void onPathStarted();
    }
}
