/*
 * Text view that draws a square colour swatch to the right of its text. One GradientDrawable is
 * sized to 24dp and given a 1-pixel border, then set once as the right compound drawable.
 * setBoxColor later recolours that same drawable in place.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text label with a colour swatch at its end.
 */
public class ColorBoxTextView extends AppCompatTextView {
    private final GradientDrawable box = new GradientDrawable();

    public ColorBoxTextView(Context context) {
        this(context, null);
    }

    public ColorBoxTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 24dp to pixels for this display, for example 48 px at density 2, and truncates
        // to int.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        box.setSize(size, size);
        box.setStroke(1, 0xff808080);
        setCompoundDrawablesWithIntrinsicBounds(null, null, box, null);
    }

    public void setBoxColor(int color) {
        box.setColor(color);
        // Redraws the view so the new fill shows.
        invalidate();
    }
}
