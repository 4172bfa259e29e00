package rs.lib.util2;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Converts a dimension resource, given by id, from pixels to dp: 48px at density 2.0 rounds to 24.
 */
public class ResourceUtils {
    public static int pxToDp(Resources resources, int px) {
        float compensatedSize = resources.getDimension(px);
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return Math.round(compensatedSize / metrics.density);
    }
}
