/*
 * Reads device pixel sizes in two ways: the full physical screen through the default display's
 * real metrics, and the app's usable area through the resource display metrics.
 */
package rs.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Sizes of the device screen in pixels, as {width, height}.
 */
public class DisplayUtils {
    /**
     * The whole screen, system bars included.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the system bars, unlike the resource metrics used by
        // getDisplaySize.
        getDisplay(context).getRealMetrics(metrics);
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * The part of the screen that the app may draw on.
     */
    public static int[] getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[] {metrics.widthPixels, metrics.heightPixels};
    }

    public static int getScreenWidth(Context context) {
        // Builds the whole size array and keeps only the width.
        return getScreenSize(context)[0];
    }

    private static Display getDisplay(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay();
    }
}
