/*
 * Sets the decor view's system UI flags. Layout stable is always set so content does not move when
 * the bars come and go. Hiding also sets fullscreen, hide navigation and one of the two immersive
 * modes, and passing visible true drops all of these.
 */
package yo.skyeraser.log;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Shows or hides the status and navigation bars over the editor. */
public class SystemUiHelper {
    /**
     * @param sticky when hiding, the bars come back only for a moment on a swipe from the edge
     */
    public static void update(Activity activity, ViewGroup decorView, boolean visible, boolean sticky) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!visible) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | (sticky ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        decorView.setSystemUiVisibility(flags);
    }
}
