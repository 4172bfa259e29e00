/*
 * Configures a single-line marquee in code, so every instance scrolls a long name without layout
 * attributes.
 */
package yo.tv;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A location name in the navigation list; while selected (its row focused) a long name scrolls.
 */
public class LocationNavigationTextView extends AppCompatTextView {
    public LocationNavigationTextView(Context context) {
        this(context, null);
    }

    public LocationNavigationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee forever; Android runs a marquee only while the view is selected.
        setMarqueeRepeatLimit(-1);
    }
}
