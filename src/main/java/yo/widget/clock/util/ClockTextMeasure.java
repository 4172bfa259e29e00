/*
 * Wraps one anti-aliased Paint and measures string widths with it.
 */
package yo.widget.clock.util;

import android.content.Context;
import android.graphics.Paint;

/**
 * Measures widget text at a given text size in pixels.
 */
public class ClockTextMeasure {
    public float textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockTextMeasure(Context context) {
        textSize = paint.getTextSize();
    }

    public float measureWidth(String text) {
        // Applied on each call, so a new textSize counts from the next measurement.
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }
}
