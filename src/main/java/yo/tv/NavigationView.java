/*
 * Overrides how focus enters the layout, asking the fragment which view to restore.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root of the TV location navigation. When focus comes back into it, the row that had focus
 * last takes it again.
 */
public class NavigationView extends FrameLayout {
    public NavigationLocationFragment fragment;

    public NavigationView(Context context) {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // fragment is a public field set from outside; while it is null, the default focus search
        // runs.
        View focused = fragment == null ? null : fragment.getFocusedView();
        // The isAttachedToWindow check skips a remembered view that is no longer in the window. If
        // the view refuses focus, the framework's default search picks a descendant instead.
        if (focused != null && focused.isAttachedToWindow() && focused.requestFocus(direction)) {
            return true;
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }
}
