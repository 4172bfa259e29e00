/*
 * Displays a bitmap placed in the view by a matrix and lets the user drag a horizon line over it.
 * The horizon level is kept as a bitmap pixel row, with -1 meaning no line. photoMatrix maps
 * bitmap coordinates to view coordinates for drawing and for placing the line, and inverseMatrix
 * maps touch positions back. reconfigure rebuilds both matrices and photoRect whenever the photo
 * or the view size changes. onDraw darkens everything below the line and centres a bubble on it,
 * while listeners hear about level changes and resizes.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;
import yo.skyeraser.log.PhotoFitter;
import yo.skyeraser.log.SkyEraserLog;

public class PreviewPhotoView extends View {

    private Bitmap photo;
    private Matrix photoMatrix;
    private RectF photoRect;

    /**
     * Bitmap row of the horizon; -1 hides the line and makes onTouchEvent ignore touches.
     */
    private float horizonLevel = -1;
    /**
     * Reused scratch point for matrix mapping, so drawing and touch handling do not allocate.
     */
    private float[] pointBuffer = new float[2];

    private Matrix inverseMatrix;

    private Paint horizonFillPaint;
    private float horizonOffset = 0;

    /**
     * Smallest view y the dragged line may take. It includes half the bubble height, so the
     * bubble's top edge stays at or below the configured limit.
     */
    private int horizonThreshold;

    private HorizonLevelListener horizonLevelListener;

    private Drawable horizonBubble;

    /**
     * Set by a drag that moves the level; only setHorizonLevelChanged clears it.
     */
    private boolean horizonLevelChanged;
    private ResizeListener resizeListener;
    private Paint photoPaint;
    private Insets insets;

    public PreviewPhotoView(Context context) {
        super(context);
        initPaints();
    }

    public PreviewPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PreviewPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * MULTIPLY blending makes the fill colour darken the photo beneath rather than cover it. For
     * the threshold, a 40 px dimension and a 30 px bubble give 40 + 15 = 55.
     */
    private void initPaints() {
        horizonFillPaint = new Paint();
        horizonFillPaint.setStyle(Paint.Style.FILL);
        horizonFillPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));
        horizonFillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        photoPaint = new Paint();
        photoPaint.setAntiAlias(true);

        horizonBubble = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble, getContext().getTheme());
        horizonThreshold = getContext().getResources().getDimensionPixelSize(R.dimen.preview_horizon_level_threshold) + horizonBubble.getIntrinsicHeight() / 2;
    }

    /**
     * Rebuilds the matrices for the new size, then reports the current level even though it did
     * not change, since its view position moves with the photo. It also tells the resize listener.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        SkyEraserLog.info("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h);
        reconfigure();
        if (horizonLevelListener != null) {
            horizonLevelListener.onHorizonLevelChanged(horizonLevel);
        }
        if (resizeListener != null) {
            resizeListener.onResized();
        }
        invalidate();
    }

    /**
     * Dereferences photo at once, so null is not accepted here; clearPhoto drops the bitmap
     * instead.
     */
    public void setPhoto(Bitmap photo) {
        SkyEraserLog.info("PreviewPhotoView", "setPhoto: w=%d, h=%d", photo.getWidth(), photo.getHeight());
        this.photo = photo;
        reconfigure();
        invalidate();
    }

    /**
     * Before a photo is set it returns early and leaves photoMatrix, photoRect and inverseMatrix
     * null. New objects are made on each call, so references taken earlier from getPhotoMatrix or
     * getPhotoRect keep the old values.
     */
    private void reconfigure() {
        SkyEraserLog.info("PreviewPhotoView", "reconfigure");
        if (photo == null) {
            SkyEraserLog.info("PreviewPhotoView", "reconfigure: photo NOT set yet");
            return;
        }

        photoMatrix = new Matrix();
        PhotoFitter.fitToBounds(photo.getWidth(), photo.getHeight(), new Rect(0, 0, getWidth(), getHeight()), photoMatrix);

        photoRect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        // photoRect becomes the photo's bounds in view coordinates, which onTouchEvent uses to
        // keep the line on the photo.
        photoMatrix.mapRect(photoRect);

        inverseMatrix = new Matrix();
        photoMatrix.invert(inverseMatrix);
    }

    /**
     * The listener fires only for a real change, but the view redraws on every call.
     */
    public void setHorizonLevel(float horizonLevel) {
        boolean levelChanged = horizonLevel != this.horizonLevel;
        this.horizonLevel = horizonLevel;
        if (levelChanged && horizonLevelListener != null) {
            horizonLevelListener.onHorizonLevelChanged(this.horizonLevel);
        }
        invalidate();
    }

    public float getThumbVerticalPosition() {
        return mapHorizonToY(horizonLevel);
    }

    /**
     * Maps the point at the bitmap's horizontal centre and the given row through photoMatrix and
     * returns its view y; without a photo it returns 0.
     */
    public float mapHorizonToY(float level) {
        if (photo == null) {
            return 0;
        }
        pointBuffer[0] = photo.getWidth() / 2;
        pointBuffer[1] = level;
        photoMatrix.mapPoints(pointBuffer);
        return pointBuffer[1];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (photo == null) {
            return;
        }

        canvas.save();
        canvas.concat(photoMatrix);
        canvas.drawBitmap(photo, 0, 0, photoPaint);
        canvas.restore();

        if (horizonLevel != -1) {

            int y = (int) getThumbVerticalPosition();

            // The fill runs from the line to the view's bottom edge, not just to the photo's
            // bottom.
            canvas.drawRect(0, y, getWidth(), getHeight(), horizonFillPaint);

            int l = horizonBubble.getIntrinsicHeight();
            int w = horizonBubble.getIntrinsicWidth();
            // Centres the bubble on the line; integer halving makes an odd height lose a pixel, so
            // a height of 31 spans y-15 to y+15.
            horizonBubble.setBounds((getWidth() - w) / 2, y - l / 2, (getWidth() + w) / 2, y + l / 2);
            horizonBubble.draw(canvas);
        }
    }

    /**
     * Once a level is present this reads photoRect and inverseMatrix, so a photo must have been
     * set. ACTION_DOWN and ACTION_MOVE set the level, and ACTION_UP is consumed only to log.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (horizonLevel == -1) {
            return false;
        }

        if (isInInsetArea(event)) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();

            // A y at or above the larger of horizonThreshold and photoRect.top snaps to that
            // value; otherwise negatives go to 0 and values past the bottom go to getHeight().
            // With threshold 55 and photo top 100, a touch at y=60 gives 100, and a touch at 900
            // in an 800 px view gives 800.
            float maxHorizonPosition = getMaxHorizonPosition();
            if (maxHorizonPosition != -1 && event.getY() <= maxHorizonPosition) {
                y = maxHorizonPosition;
            } else if (event.getY() < 0) {
                y = 0;
            } else if (event.getY() >= getHeight()) {
                y = getHeight();
            }

            // Last guard that keeps the line from going above the photo's top edge.
            if (y < photoRect.top) {
                y = photoRect.top;
            }

            pointBuffer[0] = getWidth() / 2.0F;
            pointBuffer[1] = y;
            // Converts the clamped view y into a bitmap row, the unit horizonLevel is stored in.
            inverseMatrix.mapPoints(pointBuffer);

            boolean valueChanged = pointBuffer[1] != horizonLevel;

            if (valueChanged && !horizonLevelChanged) {
                horizonLevelChanged = true;
            }

            setHorizonLevel(pointBuffer[1]);

            invalidate();
            return true;
        } else  if (event.getAction() == MotionEvent.ACTION_UP) {
            SkyEraserLog.info("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel);
            return true;
        }
        return false;
    }

    /**
     * Compares the raw, screen-relative x against the left and right inset widths, and only on API
     * 29 and later. Before insets are set, no touch counts as inset.
     */
    private boolean isInInsetArea(MotionEvent event) {
        if (insets == null) {
            return false;
        }

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (Math.round(event.getRawX()) <= insets.left || Math.round(event.getRawX()) >= getWidth() - insets.right);
    }

    /**
     * Returns the larger of horizonThreshold and photoRect.top.
     */
    private float getMaxHorizonPosition() {
        float value = horizonThreshold;
        if (photoRect.top > horizonThreshold) {
            value = photoRect.top;
        }
        return value;
    }

    public void setHorizonLevelListener(HorizonLevelListener horizonLevelListener) {
        this.horizonLevelListener = horizonLevelListener;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public void setHorizonLevelChanged(boolean horizonLevelChanged) {
        this.horizonLevelChanged = horizonLevelChanged;
    }

    public boolean isHorizonLevelChanged() {
        return horizonLevelChanged;
    }

    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float y);
    }

    public void setColorFilter(LightingColorFilter colorFilter) {
        photoPaint.setColorFilter(colorFilter);
        invalidate();
    }

    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    /**
     * Replaces the dimension-based threshold, adding half the bubble height as initPaints does: 40
     * with a 30 px bubble becomes 55.
     */
    public void setMaxHorizonThreshold(int maxThreshold) {
        this.horizonThreshold = maxThreshold + horizonBubble.getIntrinsicHeight() / 2;
        invalidate();
    }

    public RectF getPhotoRect() {
        return photoRect;
    }

    public void setResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public interface ResizeListener {
        void onResized();
    }

    /**
     * Drops only the bitmap and does not redraw. The old matrices stay until the next setPhoto or
     * resize.
     */
    public void clearPhoto() {
        photo = null;
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
    }
}
