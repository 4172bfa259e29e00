/*
 * Keeps the clock and AM/PM colours a clock widget sets, and scales font sizes by the device font
 * scale.
 */
package yo.widget.clock.controller;

import android.content.Context;

/**
 * Clock text colours and size of a clock widget.
 */
public class ClockController {
    private final Context context;
    private int clockColor;
    private int amPmColor;

    public ClockController(Context context) {
        this.context = context;
    }

    public void setClockColor(int value) {
        clockColor = value;
    }

    public void setAmPmColor(int value) {
        amPmColor = value;
    }

    /**
     * The size in dp, scaled by the user's font scale, plus delta.
     */
    public int getFontSize(int size, int delta) {
        float fontScale = context.getResources().getConfiguration().fontScale;
        // Rounds before adding delta: size 20 at font scale 1.5 with delta -2 gives 30 - 2 = 28.
        return Math.round(size * fontScale) + delta;
    }
}
