/*
 * Two ways of making the bar visible, differing only in whether a running view animation is
 * cleared first.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The hint bar of the sky eraser screens (view_transient_notification); the fragment fades it in
 * and out.
 */
public class TransientNotification extends LinearLayout {

    public TransientNotification(Context context) {
        super(context);
    }

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the hint at once, without the fade-in. */
    public void showInstantly() {
        // clearAnimation drops any view Animation still running, such as a fade, so the bar
        // appears fully at once.
        clearAnimation();
        setVisibility(VISIBLE);
    }

    /** Shows the hint through the fade-in that is starting. */
    public void showFadingIn() {
        // No clearAnimation here, so a fade-in already set on the view keeps running while it
        // becomes visible.
        setVisibility(VISIBLE);
    }
}
