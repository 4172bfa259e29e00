package rs.lib.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import rs.lib.bitmap.BitmapPixelBuffer;
import rs.lib.display.DisplayObject;

/**
 * Helpers between Android bitmaps, pixel buffers and textured display objects.
 */
public final class TextureUtil {
    public static final int RGBA_FORMAT = GLES20.GL_RGBA;
    public static final int ALPHA_FORMAT = GLES20.GL_ALPHA;

    private TextureUtil() {
    }

    /**
     * Copies the bitmap's pixels into a new buffer, tracked under name; the bitmap is left as is.
     */
    public static BitmapPixelBuffer bitmapToPixelBuffer(Bitmap bitmap, String name) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            BitmapPixelBuffer buffer = new BitmapPixelBuffer(copy, name);
            copy.recycle();
            return buffer;
        }
        return new BitmapPixelBuffer(bitmap, name);
    }

    public static void setColorTransform(DisplayObject dob, float[] colorTransform) {
        dob.setColorTransform(colorTransform);
    }

    public static void applyColorTransform(DisplayObject dob, float[] colorTransform) {
        dob.setColorTransform(colorTransform);
    }
}
