/*
 * Builds matrices that turn a photo by rotation degrees and bring it back to the origin, fit
 * scales for a box, and a preview bitmap with the sky mask punched out. create chains these steps.
 * It swaps width and height for a quarter turn and picks the fit scale. It then rotates and scales
 * the canvas, draws the thumbnail and erases the masked pixels.
 */
package yo.skyeraser.preview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import yo.skyeraser.core.PhotoData;

/**
 * Matrices that turn a photo by the landscape's rotation and fit it into a box, and the small
 * preview of a photo with its sky cut out.
 */
public class PreviewThumbnails {

    /** Rotates by rotation degrees and moves the turned photo back to the origin. */
    public static void applyRotation(Matrix matrix, int rotation, int width, int height) {
        // postRotate is added after what the matrix already holds, and mapRect runs through the
        // whole matrix, so the shift back to the origin also covers earlier steps. fitMatrix
        // resets first for a clean turn.
        matrix.postRotate(rotation);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        matrix.postTranslate(-bounds.left, -bounds.top);
    }

    public static void fitMatrix(Matrix matrix, int rotation, int width, int height) {
        matrix.reset();
        applyRotation(matrix, rotation, width, height);
    }

    /** The largest scale at which a width x height photo fits into the box. */
    public static float computeFitScale(float boxWidth, float boxHeight, int width, int height) {
        return Math.min(boxWidth / width, boxHeight / height);
    }

    /**
     * Returns the same value as the fit scale.
     */
    public static float computeMinScale(float boxWidth, float boxHeight, int width, int height) {
        return computeFitScale(boxWidth, boxHeight, width, height);
    }

    /** The turned photo fitted into size x size, with the masked (sky) pixels transparent. */
    public static Bitmap create(PhotoData data, int size) {
        Bitmap photo = data.thumbnail;
        int rotation = data.landscapeInfo.getManifest().getDefaultView().getRotation();
        // Odd quarter turns (90, 270, -90) swap the sides; 180 does not.
        boolean turned = (rotation / 90) % 2 != 0;
        int width = turned ? photo.getHeight() : photo.getWidth();
        int height = turned ? photo.getWidth() : photo.getHeight();
        // Example: an 800x600 thumbnail at 90 degrees with size 200 becomes 600x800, gets scale
        // min(200/600, 200/800) = 0.25, and yields a 150x200 bitmap.
        float scale = computeFitScale(size, size, width, height);
        // Math.max(1, ...) keeps a very thin photo from asking for a zero sized bitmap, which
        // createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        applyRotation(matrix, rotation, photo.getWidth(), photo.getHeight());
        matrix.postScale(scale, scale);
        canvas.concat(matrix);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, 0, 0, paint);
        Bitmap mask = data.fullBitmap;
        if (mask != null) {
            // DST_OUT removes the drawn photo wherever the mask has alpha, in proportion to it,
            // leaving the sky transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            // The mask can differ in size from the thumbnail. A 1600x1200 mask over an 800x600
            // thumbnail is scaled by 0.5 so it lies on the same pixels, inside the rotation
            // already on the canvas.
            canvas.scale((float) photo.getWidth() / mask.getWidth(), (float) photo.getHeight() / mask.getHeight());
            canvas.drawBitmap(mask, 0, 0, paint);
        }
        return bitmap;
    }
}
