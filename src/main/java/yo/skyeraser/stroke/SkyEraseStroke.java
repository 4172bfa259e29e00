/*
 * Collects finger points into one Path while a stroke is active and draws it as a round-capped
 * yellow line. setActive(true) starts a new path, and addPoint moves to the first point and draws
 * lines to the rest. draw does nothing until a point has come in. release drops the path and the
 * held matrix and bitmap references.
 */
package yo.skyeraser.stroke;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The trail of the finger while sky pixels are picked, drawn in photo coordinates (the canvas
 * already carries the view's draw matrix). Its width is the brush size times the scale.
 */
public class SkyEraseStroke {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean started;
    private boolean active;
    private int size = 1;
    private float scale = 1;
    private int direction;
    private float offsetX;
    private float offsetY;
    private Matrix matrix;
    private Bitmap drawCache;

    public SkyEraseStroke() {
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setActive(boolean value) {
        active = value;
        // Only activation clears the path; deactivating keeps it, but draw then skips it.
        if (value) {
            path.reset();
            started = false;
        }
    }

    public void setOffset(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    public void setMatrix(Matrix m) {
        matrix = m;
    }

    public void setDrawCache(Bitmap bitmap) {
        drawCache = bitmap;
    }

    public void setScale(float value) {
        scale = value;
    }

    public void setSize(int value) {
        size = value;
    }

    public void addPoint(float x, float y) {
        if (!started) {
            path.moveTo(x, y);
            started = true;
        } else {
            path.lineTo(x, y);
        }
    }

    public void draw(Canvas canvas) {
        if (!active || !started) {
            return;
        }
        // Size is at least 1; with size 30 and scale 0.5 the line is 15 units wide in the canvas's
        // coordinates.
        paint.setStrokeWidth(Math.max(1, size) * scale);
        canvas.drawPath(path, paint);
    }

    public void release() {
        active = false;
        path.reset();
        started = false;
        matrix = null;
        drawCache = null;
    }
}
