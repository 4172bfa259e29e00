/*
 * Builds a vertical strip of four image buttons in code; the order of the add calls sets their
 * top-to-bottom order. The buttons are public, so the owner wires their clicks and hides the ones
 * that don't apply to the focused row.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The menu beside the focused location row: move up, move down, remove, dismiss.
 */
public class LocationMenuView extends LinearLayout {
    public final MenuButton moveUpButton;
    public final MenuButton moveDownButton;
    public final MenuButton removeButton;
    public final MenuButton dismissButton;

    /**
     * A hidden button keeps its place but can't be seen or focused.
     */
    public static class MenuButton extends AppCompatImageButton {
        public MenuButton(Context context, int iconId) {
            super(context);
            setImageResource(iconId);
            setFocusable(true);
        }

        public void setHidden(boolean hidden) {
            // INVISIBLE rather than GONE keeps the button's space, so the other buttons don't
            // shift.
            setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            // Also made unfocusable, so D-pad focus skips a hidden button.
            setFocusable(!hidden);
        }
    }

    public LocationMenuView(Context context) {
        this(context, null);
    }

    public LocationMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        moveUpButton = add(android.R.drawable.arrow_up_float);
        moveDownButton = add(android.R.drawable.arrow_down_float);
        removeButton = add(android.R.drawable.ic_delete);
        dismissButton = add(android.R.drawable.ic_menu_close_clear_cancel);
    }

    /**
     * Appends to the end of the layout, so each call places its button below the previous one.
     */
    private MenuButton add(int iconId) {
        MenuButton button = new MenuButton(getContext(), iconId);
        addView(button);
        return button;
    }
}
