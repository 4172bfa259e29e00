/*
 * Converts a dp elevation to pixels with the system density and applies it to a popup window.
 */
package rs.lib.widget;

import android.content.res.Resources;
import android.widget.PopupWindow;

public class PopupUtil {
    /**
     * Elevation in dp; popups get a shadow only from API 21.
     */
    public static void setElevation(PopupWindow popup, float elevationDp) {
        // PopupWindow.setElevation exists only from API 21, so on older platforms the popup is
        // left as it is.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) return;
        // Uses the system-wide density, not a context's: 4 dp at density 2 gives 8 px.
        popup.setElevation(elevationDp * Resources.getSystem().getDisplayMetrics().density);
    }
}
