// Stand-in for the on-device sky segmentation (the Fritz vision SDK, which no registry serves):
// it is never available, so the sky eraser offers only the manual and the server paths.
package yo.image;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapProcessor {
    public static boolean isAvailable() {
        return false;
    }

    public BitmapProcessor(Context context) {
    }

    /** The sky mask of the photo; the stand-in has none. */
    public Bitmap process(Bitmap photo) {
        return null;
    }
}
