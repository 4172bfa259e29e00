/*
 * Shows a photo the user pans and zooms, and turns the result back into the pivot and undisclosed
 * size that a landscape orientation stores. Two matrices carry the layout. rotationMatrix turns
 * the bitmap and moves it back to the origin. viewMatrix is built by layoutPhoto, changed by every
 * drag or pinch from ScaleDragController, and maps that rotated frame onto the view. The getters
 * read viewMatrix back and scale by the sample size so values are in full-resolution pixels.
 * Touches count only after a layout succeeded, and the start and end of each gesture go to the
 * listener.
 */
package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import rs.lib.display.Point2;
import rs.lib.texture.PhotoSize;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.ScaleDragController;

/**
 * Pan and crop editor: the photo is panned and zoomed with the fingers inside the view, which
 * stands for the screen. The pivot (the photo point under the view's bottom centre) and the
 * undisclosed size (the photo area the view shows) are given in the real photo's pixels, i.e. the
 * shown bitmap's pixels times the sample size it was decoded with, in the rotated photo's frame.
 */
public class CropImageView extends View {

    public interface CropEventListener {
        void onCropStart();

        void onCropEnd();
    }

    private static final int SKY_COLOR = 0xFF7EC0EE;

    private final ScaleDragController gestures;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /** bitmap pixels -> rotated photo frame */
    private final Matrix rotationMatrix = new Matrix();
    /** rotated photo frame -> view */
    private final Matrix viewMatrix = new Matrix();
    /**
     * Reused on every draw so onDraw does not allocate a Matrix per frame.
     */
    private final Matrix drawMatrix = new Matrix();
    private Bitmap photo;
    private float photoRotation;
    private int sampleSize = 1;
    private int orientation;
    private boolean cropEnabled = true;
    private boolean cropping;
    private CropEventListener listener;
    private LandscapeManifest.OrientationInfo orientationInfo;
    /**
     * True only between a successful layoutPhoto and the next layout attempt or recycle; touches
     * are refused while it is false.
     */
    private boolean setupFinished;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new ScaleDragController(context);
        // Drag and pinch both deliver their change as a matrix, and both go to applyGesture.
        gestures.dragListener = this::applyGesture;
        gestures.scaleListener = this::applyGesture;
        setBackgroundColor(Color.BLACK);
    }

    private void applyGesture(Matrix m) {
        // postConcat applies the gesture after the current mapping, so the gesture's translation
        // and scale act in view pixels.
        viewMatrix.postConcat(m);
        invalidate();
    }

    public void setCropEnabled(boolean value) {
        cropEnabled = value;
    }

    public void setCropEventListener(CropEventListener l) {
        listener = l;
    }

    public void setCurrentOrientation(int value) {
        orientation = value;
    }

    /**
     * Read only by layoutPhoto, so this and setRealPhotoSampleSize must come before setPhoto,
     * setLandscapeOrientationInfo or a size change to take effect.
     */
    public void setPhotoRotation(float degrees) {
        photoRotation = degrees;
    }

    public void setRealPhotoSampleSize(int value) {
        // Clamped to at least 1 because layoutPhoto and the getters divide or multiply by it.
        sampleSize = Math.max(1, value);
    }

    public void setSkyColorBackground(boolean sky) {
        setBackgroundColor(sky ? SKY_COLOR : Color.BLACK);
    }

    public void setPhoto(Bitmap bitmap, int orientation) {
        photo = bitmap;
        this.orientation = orientation;
        layoutPhoto();
    }

    /** null puts the photo back to its default place: filling the view, bottom centre down. */
    public void setLandscapeOrientationInfo(LandscapeManifest.OrientationInfo info) {
        orientationInfo = info;
        layoutPhoto();
    }

    public boolean isSetupFinished() {
        return setupFinished;
    }

    /**
     * Gives view pixels per real photo pixel: a viewMatrix scale of 0.54 with sample size 2 gives
     * 0.27.
     */
    public float getPhotoScale() {
        float[] v = new float[9];
        viewMatrix.getValues(v);
        return v[Matrix.MSCALE_X] / sampleSize;
    }

    public PointF getPhotoPivot() {
        // Maps the view's bottom centre back through the inverse of viewMatrix into the rotated
        // bitmap frame, then scales it up to real pixels.
        Matrix inverse = new Matrix();
        viewMatrix.invert(inverse);
        float[] p = {getWidth() / 2f, getHeight()};
        inverse.mapPoints(p);
        return new PointF(p[0] * sampleSize, p[1] * sampleSize);
    }

    public PhotoSize getUndisclosedSize() {
        // Divides the view's size by the scale: a 1080 px wide view at 0.27 shows 4000 real pixels
        // across, the same value layoutPhoto reads back as undisclosed.width.
        float scale = getPhotoScale();
        return new PhotoSize(getWidth() / scale, getHeight() / scale);
    }

    public void recycle() {
        // The bitmap reference is dropped, not recycled here. onDraw then draws nothing and
        // touches are ignored until setPhoto is called again.
        photo = null;
        setupFinished = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPhoto();
    }

    private void layoutPhoto() {
        setupFinished = false;
        // A view not yet measured has zero size; onSizeChanged calls this again once it has one.
        if (photo == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        rotationMatrix.setRotate(photoRotation);
        RectF bounds = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        rotationMatrix.mapRect(bounds);
        // Rotating about the origin can push the photo into negative coordinates. A 2000x1500
        // bitmap turned 90 degrees spans x from -1500 to 0, and this shift moves it to 0..1500 by
        // 0..2000.
        rotationMatrix.postTranslate(-bounds.left, -bounds.top);
        float w = getWidth();
        float h = getHeight();
        float scale;
        float pivotX;
        float pivotY;
        PhotoSize undisclosed = orientationInfo == null ? null : orientationInfo.getUndisclosedSize();
        Point2 pivot = orientationInfo == null ? null : orientationInfo.getPivot();
        // Stored values are in real pixels and are divided by the sample size into bitmap pixels.
        // Undisclosed width 4000 with sample size 2 and a 1080 px view gives scale 1080/2000 =
        // 0.54, and pivot (2000, 3000) becomes (1000, 1500).
        if (undisclosed != null && pivot != null && undisclosed.width > 0) {
            scale = w / (undisclosed.width / sampleSize);
            pivotX = pivot.getX() / sampleSize;
            pivotY = pivot.getY() / sampleSize;
        } else {
            // Default fill: the larger ratio makes the photo cover the whole view. A 1500x2000
            // rotated photo in a 1080x1920 view takes max(0.72, 0.96) = 0.96, and the pivot is the
            // photo's bottom centre.
            scale = Math.max(w / bounds.width(), h / bounds.height());
            pivotX = bounds.width() / 2;
            pivotY = bounds.height();
        }
        viewMatrix.setScale(scale, scale);
        // Places the pivot exactly on the view's bottom centre (w/2, h).
        viewMatrix.postTranslate(w / 2 - pivotX * scale, h - pivotY * scale);
        // viewMatrix was just rebuilt, so the gesture controller's scale is set back to 1 together
        // with its lower limit.
        gestures.setScale(1);
        gestures.setMinScale(0.1f);
        setupFinished = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo == null || photo.isRecycled()) {
            return;
        }
        // Bitmap pixels go through the rotation first, then the view mapping.
        drawMatrix.set(rotationMatrix);
        drawMatrix.postConcat(viewMatrix);
        canvas.drawBitmap(photo, drawMatrix, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go elsewhere while cropping is off or the photo is not
        // laid out.
        if (!cropEnabled || !setupFinished) {
            return false;
        }
        int action = event.getActionMasked();
        // The cropping flag makes onCropStart fire once per gesture, and onCropEnd fire only after
        // a start.
        if (action == MotionEvent.ACTION_DOWN && !cropping) {
            cropping = true;
            if (listener != null) {
                listener.onCropStart();
            }
        }
        gestures.onTouchEvent(event);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && cropping) {
            cropping = false;
            if (listener != null) {
                listener.onCropEnd();
            }
        }
        // Consuming the down event is what keeps the following move and up events coming to this
        // view.
        return true;
    }
}
