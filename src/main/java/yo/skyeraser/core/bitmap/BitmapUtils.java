/*
 * Makes blank ARGB_8888 bitmaps sized like a source, and turns masks into PNG bytes and back. A
 * mask state can thus be held as a compact byte array and restored later as a bitmap that can be
 * drawn on again.
 */
package yo.skyeraser.core.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap buffers of the sky eraser: empty mutable copies, and masks kept as PNG bytes for undo.
 */
public class BitmapUtils {

    /** An empty mutable ARGB bitmap of the size of the given one. */
    public static Bitmap createBitmap(Bitmap source) {
        return createBitmap(source.getWidth(), source.getHeight());
    }

    public static Bitmap createBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value is ignored and the round trip through
        // bytesToBitmap keeps every pixel and alpha value.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A mutable bitmap decoded from PNG bytes. */
    public static Bitmap bytesToBitmap(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without inMutable the decoded bitmap could not be the target of a Canvas.
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps, so calling this twice on the same bitmap is
        // harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
