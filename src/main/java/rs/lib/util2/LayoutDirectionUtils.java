/*
 * Turns pixel sums and offsets into signed values by layout direction, converts between dp and
 * pixels with the context's display density, and narrows a notification width by system margins
 * looked up by name.
 */
package rs.lib.util2;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

/**
 * Pixel arithmetic that follows the layout direction, and dp conversions. In a right-to-left
 * layout distances are measured from the right edge, so their sums come out negative.
 */
public class LayoutDirectionUtils {

    /**
     * Returns one of View.LAYOUT_DIRECTION_LTR or View.LAYOUT_DIRECTION_RTL, as resolved for the
     * view.
     */
    public static int getDirection(View view) {
        return view.getLayoutDirection();
    }

    public static boolean isRtl(View view) {
        return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Sum of the pixel distances, negated for right-to-left. Example: {10, 20, -5} gives 25, or
     * -25 in RTL.
     */
    public static int sumPixels(boolean rtl, int[] pixels) {
        // An empty array sums to 0, which stays 0 in either direction.
        int sum = 0;
        for (int px : pixels) {
            sum += px;
        }
        return rtl ? -sum : sum;
    }

    /**
     * Moves the absolute position by the distance in the layout direction: 100 and 30 give 130, or
     * -130 in RTL.
     */
    public static float offsetPixels(boolean rtl, float position, int distance) {
        // The whole sum is negated, position included, so position is taken as an unsigned
        // distance.
        float sum = position + distance;
        return rtl ? -sum : sum;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest whole pixel: 15 dp at density 1.5 is 22.5, which gives 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * The inverse of dpToPx, also rounded: 30 px at density 1.5 gives 20 dp.
     */
    public static int toDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The width left for a notification's content: the system's content margins at both sides are
     * taken off.
     */
    public static int adjustWidth(Context context, int width) {
        // A margin the platform lacks counts as 0, so the width is then unchanged; margins of 16
        // and 16 px turn 1080 into 1048.
        return width - getSystemDimension(context, "notification_content_margin_start")
                - getSystemDimension(context, "notification_content_margin_end");
    }

    /**
     * Days before today are drawn compact, with the temperature larger than the day name.
     */
    public static int getDayLimit(Context context, int todayIndex) {
        // The limit is todayIndex itself: indices below it are the compact days.
        return todayIndex;
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 for an unknown name, which is read as no margin.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
