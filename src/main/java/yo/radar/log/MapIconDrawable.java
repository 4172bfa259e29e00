/*
 * Paints a grey fill over its bounds and a one-pixel grey outline on top, with the outline's
 * opacity twice the fill's, capped at 255.
 */
package yo.radar.log;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The face of a tile that has no radar image: a faint grey square with a frame.
 */
public class MapIconDrawable extends Drawable {
    private final Paint fill = new Paint();
    private final Paint frame = new Paint();

    /**
     * @param alpha opacity of the fill, 0..255
     */
    public MapIconDrawable(int alpha) {
        fill.setColor(0xFF808080);
        fill.setAlpha(alpha);
        frame.setColor(0xFF808080);
        // Example: alpha 100 gives a frame at 200, and alpha 200 gives 255.
        frame.setAlpha(Math.min(255, alpha * 2));
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(1);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawRect(b, fill);
        // The right and bottom edges are pulled in by one pixel so the stroke lands on the last
        // row and column inside the bounds.
        canvas.drawRect(b.left, b.top, b.right - 1, b.bottom - 1, frame);
    }

    @Override
    public void setAlpha(int alpha) {
        // Only the fill changes; the frame keeps the opacity set in the constructor.
        fill.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The frame is not filtered.
        fill.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
