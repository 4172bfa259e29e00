/*
 * Keeps a decoded image as one int per pixel in a heap IntBuffer. The Bitmap constructor copies
 * its pixels at once, and load decodes a file or an asset first and then copies. Both register the
 * buffer under a key through trackPath, and release drops the pixels and unregisters it.
 */
package rs.lib.bitmap;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;

import rs.lib.DebugLog;

/**
 * Pixels of a decoded Bitmap in a heap IntBuffer, in the byte order GL_RGBA/GL_UNSIGNED_BYTE
 * expects. The path it is tracked under is given back on release.
 */
public class BitmapPixelBuffer extends PixelBuffer {
    private IntBuffer buffer;

    public BitmapPixelBuffer() {
    }

    public BitmapPixelBuffer(Bitmap bitmap, String path) {
        setPixels(bitmap, path);
    }

    private void setPixels(Bitmap bitmap, String path) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // A 256 x 128 bitmap takes 32768 ints.
        buffer = IntBuffer.wrap(new int[width * height]);
        bitmap.copyPixelsToBuffer(buffer);
        // copyPixelsToBuffer leaves the position at the end; rewinding lets readers start at pixel
        // 0.
        buffer.rewind();
        trackPath(path);
    }

    /**
     * Decodes the asset at path, or the file at path when assets is null, tracked under its
     * BitmapManager key. On failure the buffer stays null.
     */
    @Override
    public void load(AssetManager assets, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 makes each pixel 4 bytes, matching the one-int-per-pixel buffer.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        if (assets == null) bitmap = BitmapFactory.decodeFile(path, options);
        else {
            try (InputStream in = assets.open(path)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            catch (IOException e) {
                DebugLog.logSevere("BitmapPixelBuffer.load(), path=" + path + ", " + e);
                return;
            }
        }
        if (bitmap == null) return;
        setPixels(bitmap, BitmapManager.makeKey(path, assets != null));
        // The pixels are now in the heap array, so the Bitmap's own memory is freed right away.
        bitmap.recycle();
    }

    @Override
    public void release(String path) {
        // After the first call, further release or recycle calls do nothing.
        if (released) return;
        released = true;
        buffer = null;
        untrackPath(path);
    }

    @Override
    boolean isReleased() {
        return released;
    }

    @Override
    public Buffer getBuffer() {
        return buffer;
    }

    @Override
    public void recycle(String key) {
        release(key);
    }
}
