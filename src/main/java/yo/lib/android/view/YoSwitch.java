/*
 * Settings row that pairs a PropertyView title with a switch, both inflated from one layout into
 * this frame. A click anywhere on the frame flips the switch. The checked state, its listener and
 * the enabled state all pass through to the inner SwitchCompat, while setText goes to the row's
 * title.
 */
package yo.lib.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;

import yo.lib.R;

public class YoSwitch extends FrameLayout {
    private PropertyView propertyView;
    private SwitchCompat toggle;

    public YoSwitch(Context context) {
        this(context, null, 0);
    }

    public YoSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(attrs, defStyleAttr);
    }

    private void initView(AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.yo_switch_layout, YoSwitch.this, true);
        // These casts rely on the inflated layout holding a PropertyView with id property and a
        // SwitchCompat with id toggle.
        propertyView = (PropertyView)this.findViewById(R.id.property);
        toggle = (SwitchCompat)this.findViewById(R.id.toggle);
        TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.PropertyView, defStyleAttr, 0);
        boolean showSummary = typedArray.getBoolean(R.styleable.YoSwitch_showSummary, true);
        propertyView.setSummaryVisible(showSummary);
        // The whole frame is the tap target, so the row toggles even when the user does not hit
        // the switch itself.
        this.setOnClickListener((View v)->onSwitchClick(v));
    }

    private void onSwitchClick(View v) {
        // Flipping through setChecked means a listener set with setOnCheckedChangeListener also
        // hears row taps.
        toggle.setChecked(!toggle.isChecked());
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        toggle.setOnCheckedChangeListener(listener);
    }

    public void setText(CharSequence text) {
        propertyView.setTitle(text);
    }

    public void setChecked(boolean checked) {
        toggle.setChecked(checked);
    }

    public boolean isChecked() {
        return toggle.isChecked();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        // A disabled view gets no click callbacks, so this also stops taps on the row from
        // toggling; the two children are disabled as well.
        super.setEnabled(isEnabled);
        toggle.setEnabled(isEnabled);
        propertyView.setEnabled(isEnabled);
    }
}
