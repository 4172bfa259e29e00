/*
 * Sets a matrix to fit a width x height image into bounds with Matrix.ScaleToFit.CENTER, replacing
 * what the matrix held. A 2000x1000 image in a 500x500 box gets scale 0.25 and is moved 125 down
 * within the box.
 */
package yo.skyeraser.log;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/** Fits a photo into bounds, keeping its aspect ratio and centring it. */
public class PhotoFitter {
    public static void fitToBounds(int width, int height, Rect bounds, Matrix matrix) {
        RectF src = new RectF(0, 0, width, height);
        RectF dst = new RectF(bounds);
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
    }
}
