/*
 * Turns Android bitmaps into BitmapPixelBuffer objects for textures, always in ARGB_8888 form, and
 * can recolour the fully transparent pixels. The color transform helpers pass the array straight
 * to the display object.
 */
package rs.lib.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.IntBuffer;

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
        // Other configs are converted first, so the buffer always receives 32-bit ARGB pixels. The
        // temporary copy is recycled once the buffer is built, while the caller's bitmap is never
        // recycled here.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            BitmapPixelBuffer buffer = new BitmapPixelBuffer(copy, name);
            copy.recycle();
            return buffer;
        }
        return new BitmapPixelBuffer(bitmap, name);
    }

    /**
     * The bitmap's pixels, where the fully transparent ones take transparentPixelColor (0xRRGGBB,
     * alpha 0), so that filtering at the edges of transparent areas blends towards that colour.
     */
    public static BitmapPixelBuffer createPixelBuffer(Bitmap bitmap, String name, int transparentPixelColor) {
        BitmapPixelBuffer buffer = bitmapToPixelBuffer(bitmap, name);
        int[] pixels = ((IntBuffer) buffer.getBuffer()).array();
        // Only the colour bits are kept, so the written pixel has alpha 0 whatever the top byte of
        // the argument: 0xff336699 becomes 0x00336699.
        int color = transparentPixelColor & 0xffffff;
        for (int i = 0; i < pixels.length; i++) {
            // The top byte of each packed int is alpha, and only pixels with alpha exactly 0
            // change, so a pixel with alpha 1 keeps its colour.
            if ((pixels[i] >>> 24) == 0) pixels[i] = color;
        }
        return buffer;
    }

    /**
     * The bitmap's pixels for a texture of the given format (RGBA_FORMAT or ALPHA_FORMAT); the
     * buffer holds 32-bit pixels either way.
     */
    public static BitmapPixelBuffer createPixelBuffer(Bitmap bitmap, int pixelFormat, String name) {
        return bitmapToPixelBuffer(bitmap, name);
    }

    public static void setColorTransform(DisplayObject dob, float[] colorTransform) {
        dob.setColorTransform(colorTransform);
    }

    public static void applyColorTransform(DisplayObject dob, float[] colorTransform) {
        dob.setColorTransform(colorTransform);
    }
}
