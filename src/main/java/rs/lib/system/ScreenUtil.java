/*
 * Looks up the platform's status_bar_height dimension resource by name at run time.
 */
package rs.lib.system;

import android.content.Context;
import android.content.res.Resources;

public class ScreenUtil {
    /**
     * Height of the system status bar in pixels, 0 where the system defines none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, and the method then returns 0
        // rather than asking for the size of an invalid id.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
