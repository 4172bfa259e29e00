/*
 * Vertical row with a title line and an optional summary line, built by inflating a layout into
 * itself and then looking up its two text views by id. Every constructor ends in initView, which
 * reads the showSummary attribute and shows the summary when the attribute is absent. After that,
 * callers set text through the setters or reach the two views directly through the getters.
 */
package yo.lib.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import yo.lib.R;

public class PropertyView extends LinearLayout {
    private TextView title;
    private TextView summary;

    public PropertyView(Context context) {
        this(context, null);
    }

    public PropertyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropertyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below can find them.
        inflater.inflate(R.layout.property_view_layout, PropertyView.this, true);
        title = (TextView)this.findViewById(R.id.title);
        summary = (TextView)this.findViewById(R.id.summary);
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.PropertyView, defStyleAttr, 0);
        boolean showSummary = typedArray.getBoolean(R.styleable.PropertyView_showSummary, true);
        this.setSummaryVisible(showSummary);
     }

    public TextView getSummary() {
        return summary;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(CharSequence value) {
        title.setText(value);
    }

    public void setSummary(CharSequence value) {
        summary.setText(value);
    }

    public void setSummaryVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden summary takes no space and the row shrinks to
        // the title alone.
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        summary.setVisibility(visibility);
    }

    /**
     * Only vertical padding changes; for example, 8 gives a top and bottom of 8 while the current
     * left and right padding stay as they are.
     */
    public void setTopBottomPadding(int padding) {
        setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
    }
}
