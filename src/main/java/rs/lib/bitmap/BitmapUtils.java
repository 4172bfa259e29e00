/*
 * Provides two Bitmap helpers. One copies a rectangle of the current OpenGL framebuffer into an
 * ARGB_8888 Bitmap, reordering its rows. The other rotates a Bitmap and recycles the source.
 */
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import rs.lib.DebugLog;
import rs.lib.util2.ActivityLauncher;
import rs.lib.util.Utils;

public class BitmapUtils {
    public static Bitmap captureScreen(int x, int y, int width, int height) {

        // Uses four bytes per pixel for RGBA unsigned bytes, so a 100x50 capture needs 20000
        // bytes.
        ByteBuffer buf = ByteBuffer.allocate(width * height * 4);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

        // glReadPixels returns rows starting at the bottom, so the rows are reversed into the
        // top-down order that Bitmap uses.
        flipVertically(buf, width, height);

        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out.copyPixelsFromBuffer(buf);

        ((Buffer) buf).clear();

        return out;
    }

    /**
     * Swaps row i with row height-1-i, using the read position as the cursor. After row i is read,
     * limit minus position is the start of its mirror row. For height 4 and 4-byte rows, i=0 reads
     * bytes 0-3, copies bytes 12-15 to 0, then writes the saved row at 12. An odd middle row stays
     * in place.
     */
    private static void flipVertically(ByteBuffer bb, int width, int height) {
        int numOfBytesPerRow = width * 4;
        byte[] tempRow = new byte[numOfBytesPerRow];

        for(int i= 0; i < height / 2; i++) {
            //perform a swap of each row at a time
            bb.get(tempRow);//swap in temp array
            System.arraycopy(bb.array(), bb.limit() - bb.position(), bb.array(), bb.position() - numOfBytesPerRow, numOfBytesPerRow);
            System.arraycopy(tempRow, 0, bb.array(), bb.limit() - bb.position(), numOfBytesPerRow);
        }

        ((Buffer) bb).rewind();
    }


    /**
     * Returns the same bitmap when rotation is 0. Otherwise it returns a rotated copy and recycles
     * the source, unless createBitmap handed back the source itself. It returns null if the result
     * comes back recycled.
     */
    public static Bitmap rotateBitmap2(Bitmap bitmap, int rotation) {
        if (rotation == 0) return bitmap;

        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        DebugLog.logDebug("rotateBitmap(), before recycle(), availableMb=" + ActivityLauncher.availableMb() + ", width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight());
        if (result != bitmap) {
            bitmap.recycle();
        }
        DebugLog.logDebug("rotateBitmap(), after recycle(), availableMb=" + ActivityLauncher.availableMb());
        Utils.assertTrue(!result.isRecycled(), "rotateBitmap: result is recycled!");
        if (result.isRecycled()) {
            DebugLog.reportAssertNoDetail("rotateBitmap: result is recycled!");
            return null;
        }
        return result;
    }
}
