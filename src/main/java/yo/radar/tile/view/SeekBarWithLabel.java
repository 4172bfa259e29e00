/*
 * A vertical layout wrapping a SeekBar whose progress indexes a list of entries, each with a
 * label, a time and a position. Each progress change rebuilds a label view centred over the thumb,
 * then forwards the change to an outer listener on a later message-loop pass. Touch start and stop
 * hide and show labels and are forwarded too. setValues sizes the bar's range to the entries and
 * its margins to the widest label, while valueForTime and timeForValue interpolate between entry
 * times and positions.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;

import java.util.List;

import rs.lib.util2.LayoutDirectionUtils;
import yo.app.R;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private TextView valueLabel;
    private SeekBar seekBar;
    private ViewGroup badgeSection;
    /**
     * True except between start and stop of touch tracking; labels built while it is false are
     * invisible.
     */
    private boolean tracking = true;

    /**
     * Label text that the next updateLabel call shows.
     */
    private String currentLabel;
    private SeekBar.OnSeekBarChangeListener changeListener;
    /**
     * Expected in ascending order; when null, labels fall back to the progress number.
     */
    private List<SeekBarEntry> values;

    public SeekBarWithLabel(Context context) {
        super(context);
        initViews(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public SeekBar getSeekBar() {
        return this.seekBar;
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true);
        this.valueLabel = findViewById(R.id.tv_progress);
        this.seekBar = findViewById(R.id.bar);
        this.seekBar.setOnSeekBarChangeListener(this);

        this.badgeSection = findViewById(R.id.badge_section);
        this.badgeSection.setVisibility(GONE);

        // Wrapping lets DrawableCompat tint the thumb with the progress color across platform
        // versions.
        Drawable thumb = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(),
                R.drawable.ic_radar_thumb_circle));
        DrawableCompat.setTint(thumb,
                ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        this.seekBar.setThumb(thumb);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Width 0 means the bar is not laid out yet; label positions depend on the track width, so
        // nothing is done and the outer listener is not told.
        if (this.seekBar.getWidth() == 0) return;

        this.currentLabel = labelAt(progress);
        updateLabel(progress);

        // Posting runs the outer listener after this callback returns, so it always follows the
        // label update.
        this.post(() -> {
            dispatchProgressChanged(seekBar, progress, fromUser);
        });
    }

    private void dispatchProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (this.changeListener != null) {
            this.changeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Labels rebuilt during a drag are created invisible.
        this.tracking = false;

        if (this.changeListener != null) {
            this.changeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.tracking = true;
        // Shows the latest label again.
        if (this.valueLabel != null) {
            this.valueLabel.setVisibility(this.tracking ? VISIBLE : INVISIBLE);
        }

        if (this.changeListener != null) {
            this.changeListener.onStopTrackingTouch(seekBar);
        }
    }

    public int getAxisWidth() {
        // Track length inside the padding; progress maps linearly onto it.
        return this.seekBar.getWidth() - (ViewCompat.getPaddingStart(this.seekBar) + ViewCompat.getPaddingEnd(this.seekBar));
    }

    public int getAxisStart() {
        // Distance from the bar's outer start to the start of its track: start padding, plus start
        // margin when the layout params carry margins.
        ViewGroup.LayoutParams lp = this.seekBar.getLayoutParams();
        int start = ViewCompat.getPaddingStart(this.seekBar);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            start += MarginLayoutParamsCompat.getMarginStart((ViewGroup.MarginLayoutParams) lp);
        }
        return start;
    }

    public int getAxisEnd() {
        ViewGroup.LayoutParams lp = this.seekBar.getLayoutParams();
        int end = ViewCompat.getPaddingEnd(this.seekBar);
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            end += MarginLayoutParamsCompat.getMarginEnd((ViewGroup.MarginLayoutParams) lp);
        }
        return end;
    }

    /**
     * Clears the badge section, inflates a fresh label, measures it unconstrained for its natural
     * width, and centres it on the thumb. At 0 and at max it uses the exact track ends instead of
     * the truncated offset. The new view is kept as valueLabel for later visibility changes.
     */
    private void updateLabel(int progress) {
        this.badgeSection.removeAllViews();
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView labelTextView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int axisStart = getAxisStart();
        int axisWidth = getAxisWidth();
        int offset = progressToPixel(progress);
        labelTextView.setText(this.currentLabel);
        labelTextView.measure(0, 0);
        int labelHalfWidth = labelTextView.getMeasuredWidth() / 2;

        // The parts are combined by sumPixels together with the layout's right-to-left flag.
        float x = progress == 0
                ? LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[]{axisStart, -labelHalfWidth})
                : progress == this.seekBar.getMax()
                ? LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[]{axisStart, axisWidth, -labelHalfWidth})
                : LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[]{axisStart, offset, -labelHalfWidth});
        ViewCompat.setX(labelTextView, x);

        labelTextView.setVisibility(this.tracking ? VISIBLE : INVISIBLE);
        this.valueLabel = labelTextView;

        invalidate();
    }

    private int progressToPixel(int progress) {
        // With max 10 and track width 200, progress 3 gives 0.3 * 200 = 60 px, truncated to an
        // int.
        float percent = ((float) progress) / this.seekBar.getMax();
        return  (int) (percent * getAxisWidth());
    }

    public void startTracking() {
        onStartTrackingTouch(this.seekBar);
    }

    public void stopTracking() {
        onStopTrackingTouch(this.seekBar);
    }

    protected void setLabelAndProgress(String label, int progress) {
        // The label is stored before the progress so it is in place when setProgress gets no
        // callback; when the callback does come, onProgressChanged recomputes the label through
        // labelAt.
        this.currentLabel = label;
        this.seekBar.setProgress(progress);
    }

    public void setMax(int max) {
        this.seekBar.setMax(max);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        changeListener = onSeekBarChangeListener;
    }

    /**
     * Inverse of progressToPixel, x * max / width truncated and capped at max: width 200, max 10
     * and x 75 give 3.75, so 3. Negative x is not clamped.
     */
    public int pixelToProgress(float x) {
        float width = getAxisWidth();
        float max = this.seekBar.getMax();
        return (int) Math.min(max, x / (width / max));
    }

    public void setProgress(int progress) {
        String label = labelAt(progress);

        // The old progress is read before the change to tell whether the SeekBar will call back.
        int lastProgress = this.seekBar.getProgress();
        setLabelAndProgress(label, progress);

        if (lastProgress == progress) {
            updateLabel(progress); // else handled by onProgressChanged
        }
    }

    public String getLabelForProgress() {
        return labelAt(this.seekBar.getProgress());
    }

    public String labelAt(int i) {
        // With no entries, or an index past the list, the index itself becomes the text.
        return this.values != null && i < this.values.size() ? this.values.get(i).label : Integer.toString(i);
    }

    /**
     * Finds the first neighbouring pair whose times enclose time and interpolates its position:
     * times 1000 and 2000 with positions 0 and 1 give 0.5 for time 1500. Times outside every pair,
     * or a null or empty list, give 0.
     */
    public float valueForTime(long time) {
        if (this.values == null || this.values.isEmpty()) return 0;
        for (int i = 0; i < this.values.size() - 1; i++) {
            SeekBarEntry e1 = this.values.get(i);
            SeekBarEntry e2 = this.values.get(i + 1);
            if (time >= e1.time && time <= e2.time) {
                float t = ((float) (time - e1.time)) / (e2.time - e1.time);
                return e1.position + t * (e2.position - e1.position);
            }
        }
        return 0;
    }

    /**
     * Inverse of valueForTime, but the fraction is rounded to a whole percent first: positions 0
     * and 1 with times 1000 and 2000 turn 0.333 into amount 33, step 330, result 1330. Returns -1
     * when no pair encloses value or there are no entries.
     */
    public long timeForValue(float value) {
        if (this.values == null || this.values.isEmpty()) return -1;
        for (int i = 0; i < this.values.size() - 1; i++) {
            SeekBarEntry e1 = this.values.get(i);
            SeekBarEntry e2 = this.values.get(i + 1);
            if (value >= e1.position && value <= e2.position) {
                float zoomFactor = e2.position - e1.position;
                int amount = Math.round((value - e1.position) / zoomFactor * 100);
                long step = (e2.time - e1.time) * amount / 100;
                return e1.time + step;
            }
        }
        return -1;
    }

    /**
     *
     * @param values ascending order of entries
     */
    public void setValues(List<SeekBarEntry> values) {
        // Max is size - 1, so each progress step is one entry index; a null list throws here.
        this.values = values;
        this.seekBar.setMax(this.values.size() - 1);

        updateLabelWidths();
        this.invalidate();
    }

    /**
     * Reserves room for a label centred on either end of the track by setting the margins so that
     * margin plus padding equals half the widest label. For example, a widest label of 80 px and a
     * padding of 16 give a margin of 24. Layout params without margins are left unchanged.
     */
    private void updateLabelWidths() {
        if (this.values == null || this.values.isEmpty()) return;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView labelTextView = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);

        int maxHalfWidth = 0;
        for (int i = 0; i < this.values.size(); i++) {
            labelTextView.setText(this.values.get(i).label);
            labelTextView.measure(0, 0);
            // This holds the full widest width until it is halved below.
            maxHalfWidth = Math.max(maxHalfWidth, labelTextView.getMeasuredWidth());
        }
        maxHalfWidth /= 2;
        ViewGroup.LayoutParams layoutParams = this.seekBar.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams;
            int padding = ViewCompat.getPaddingStart(this.seekBar);
            int paddingEnd = ViewCompat.getPaddingEnd(this.seekBar);
            MarginLayoutParamsCompat.setMarginStart(lp, maxHalfWidth - padding);
            MarginLayoutParamsCompat.setMarginEnd(lp, maxHalfWidth - paddingEnd);
            this.seekBar.setLayoutParams(lp);
        }
        this.postInvalidate();
    }

    public int getProgress() {
        return this.seekBar.getProgress();
    }

    @Deprecated
    private void setProgressLabels(List<String> list) {
    }
}
