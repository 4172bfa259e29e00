/*
 * Shows a seek bar over a timeline of entries, with time labels laid out along its axis and a
 * single hover label that follows the thumb. setValues hands the entries to the inner
 * SeekBarWithLabel and defers label building to the next onLayout. layoutLabels then places start,
 * day and end labels and fills the gaps between them with evenly spaced time labels. It keeps
 * labelPoints and cellPositions as parallel lists, and rebuildViews turns them into TextViews.
 * Seek events, whether from dragging, clicks on labels or seekToTouch, update the hover label and
 * are forwarded to the ProgressChangeListener.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import rs.lib.collect.ListUtils;
import rs.lib.SystemContext;
import rs.lib.time.DateUtil;
import rs.lib.time.TimeFormat;
import rs.lib.util2.LayoutDirectionUtils;
import rs.lib.util3.DebugFlags;

import yo.app.R;
import yo.radar.log.YoLog;

public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Entries last passed to setValues; a progress value is used directly as an index into this
     * list.
     */
    private List<SeekBarEntry> values;
    private SeekBarWithLabel seekBar;
    private ProgressChangeListener progressListener;
    private ViewGroup cellContainer;
    private WeatherCellsBar weatherBar;
    /**
     * Labels in axis order; index i matches index i of cellPositions and the tag set on the i-th
     * label view.
     */
    private List<LabelInfo> labelPoints;
    private int highlightIndex;
    private List<LabelBounds> cellPositions;
    /**
     * Detached TextViews used only to measure label widths; they are never added to the hierarchy.
     */
    private TextView timeLabel;
    private TextView dayLabel;
    /**
     * Label that follows the thumb; it is null when the thumb sits on the start, end or day entry,
     * which already have fixed labels.
     */
    private LabelInfo touchLabel;
    /**
     * Index in values of the highlighted entry that carries the day label.
     */
    private int dayIndex;
    /**
     * A value of 1 rounds in-between labels to the nearest hour; any other value moves them up to
     * the next half hour.
     */
    private int roundingMode = 1;
    /**
     * Offset in hours, which may be fractional, added to every label time before it is formatted.
     */
    private float timeZoneOffset;
    /**
     * Set by setValues and cleared after layoutLabels runs, so labels are rebuilt once per new
     * list rather than on every layout pass.
     */
    private boolean pendingLayout;

    public TimeLineSeekBar(Context context) {
        super(context);
        initViews(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public SeekBarWithLabel getSeekBar() {
        return seekBar;
    }

    private void initViews(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);
        seekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);
        cellContainer = (ViewGroup) findViewById(R.id.time_line);
        weatherBar = (WeatherCellsBar) findViewById(R.id.icons);
        // Gives the weather cells the same horizontal padding as the seek bar, so the icons line
        // up with its track.
        weatherBar.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);
        timeLabel = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
        dayLabel = (TextView) inflater.inflate(R.layout.view_time_line_day_item, this, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        YoLog.debug("YoRadar::TimeLineSeekBar", "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        // The hover label is refreshed before the listener is told, so listeners see the label
        // already in place.
        updateHoverLabel(progress);
        if (progressListener != null) {
            progressListener.onSeekProgress(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        YoLog.debug("YoRadar::TimeLineSeekBar", "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onSeekStart(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        YoLog.debug("YoRadar::TimeLineSeekBar", "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onSeekStop(seekBar);
        }
    }

    public void showLabel() {
        seekBar.startTracking();
    }

    public void hideLabel() {
        seekBar.stopTracking();
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherBar;
    }

    @Override
    public void onClick(View view) {
        if (!(view instanceof TextView)) {
            return;
        }
        // The tag is the label's index, set in rebuildViews; it is used only for logging.
        Integer position = (Integer) view.getTag();
        // Takes the label's horizontal centre, so a click lands the thumb under the middle of the
        // label.
        int viewX = (int) ViewCompat.getX(view) + view.getWidth() / 2;
        int progress = seekBar.pixelToProgress(viewX);
        YoLog.debug("YoRadar::TimeLineSeekBar", "onClick: picked progress %d for timeline position %d", progress, position.intValue());

        seekBar.setProgress(progress);
        // The click is reported as a completed user drag, a progress event followed by a stop,
        // with no matching start event.
        if (progressListener != null) {
            progressListener.onSeekProgress(seekBar.getSeekBar(), progress, true);
            progressListener.onSeekStop(seekBar.getSeekBar());
        }
    }

    public void seekToTouch(MotionEvent e) {
        int[] leftTop = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(leftTop);

        int padding = seekBar.getSeekBar().getPaddingLeft();
        // A touch left of the track's padded start clamps to one end of the axis, which is 0 in
        // LTR and the full axis width in RTL.
        if (e.getRawX() <= leftTop[0] + padding) {
            if (LayoutDirectionUtils.isRtl(this)) {
                padding = seekBar.getAxisWidth();
            }
            else {
                padding = 0;
            }
        }
        else if (e.getRawX() >= leftTop[0] + seekBar.getAxisWidth()) {
            if (LayoutDirectionUtils.isRtl(this)) {
                padding = 0;
            }
            else {
                padding = seekBar.getAxisWidth();
            }
        }
        else {
            // In RTL the offset is measured from the bar's right edge; for example, with a bar at
            // screen x 100 and width 500, a touch at 450 gives 450 - 600 = -150, and Math.abs
            // below turns that into 150.
            if (LayoutDirectionUtils.isRtl(this)) {
                leftTop[0] += seekBar.getSeekBar().getWidth();
            }
            padding = Math.round(e.getRawX()) - leftTop[0];
        }

        int progress = seekBar.pixelToProgress(Math.abs(padding));
        seekBar.setProgress(progress);
        // Only a progress event is sent here; callers that need start and stop events must send
        // them themselves.
        if (progressListener != null) {
            progressListener.onSeekProgress(seekBar.getSeekBar(), progress, true);
        }
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public interface ProgressChangeListener {
        void onSeekStart(SeekBar seekBar);

        void onSeekStop(SeekBar seekBar);

        void onSeekProgress(SeekBar seekBar, int progress, boolean fromUser);
    }

    public void setProgressChangeListener(ProgressChangeListener l) {
        progressListener = l;
    }

    public void setValues(List<SeekBarEntry> values) {
        seekBar.setValues(values);
        this.values = values;
        // Label positions depend on measured widths and the bar's axis geometry, so they are built
        // in the next onLayout rather than here.
        pendingLayout = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only pendingLayout decides whether labels are rebuilt; ordinary relayouts keep the views
        // already in place.
        if (pendingLayout || cellContainer.getChildCount() != 0) {
            if (pendingLayout) {
                layoutLabels();
                pendingLayout = false;
            }
        }
    }

    /**
     * Requires at least one entry, because values.get(0) is read unconditionally. For each gap
     * between the start, day and end labels, it works out how many time labels fit and inserts
     * that many at even steps.
     */
    private void layoutLabels() {
        List<SeekBarEntry> values = this.values;
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView stub = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);

        List<LabelInfo> labelPoints = new ArrayList<>();
        List<LabelBounds> cellPositions = new ArrayList<>();

        SeekBarEntry tile = values.get(0);
        // The start and end labels use fraction 0 and 1, while the day label uses its entry's
        // position along the axis.
        LabelInfo startPoint = new LabelInfo(0, tile.label, tile, DateUtil.addHours(tile.time, timeZoneOffset));
        labelPoints.add(startPoint);
        dayIndex = ListUtils.indexOf(values, new ListUtils.Filter<SeekBarEntry>() {
            @Override
            protected boolean condition() {
                return item.isHighlighted;
            }
        });
        tile = values.get(dayIndex);
        LabelInfo dayPoint = new LabelInfo(tile.position, tile.label, tile, DateUtil.addHours(tile.time, timeZoneOffset));
        dayPoint.isDay = true;
        tile = values.get(values.size() - 1);
        LabelInfo endPoint = new LabelInfo(1, tile.label, tile, DateUtil.addHours(tile.time, timeZoneOffset));
        labelPoints.add(dayPoint);
        labelPoints.add(endPoint);

        startPoint = labelPoints.get(0);
        dayPoint = labelPoints.get(1);
        endPoint = labelPoints.get(2);
        this.labelPoints = labelPoints;

        this.timeLabel.setText("99:99 AM");
        this.timeLabel.measure(0, 0);
        // Slot width per label is the width of the widest expected time text plus one margin.
        int step = this.timeLabel.getMeasuredWidth() + margin;

        if (roundingMode == 1) {
            // count how many labels fit between the major ticks and insert them evenly spaced
            LabelBounds startBounds = measureLabel(startPoint);
            LabelBounds dayBounds = measureLabel(dayPoint);
            // Integer division floors the count; for example, a 300 px gap with a 90 px step gives
            // 3 labels.
            int count = Math.round(Math.abs(startBounds.right - dayBounds.left)) / step;
            if (count > 0) {
                float startValue = startPoint.tile.position + 0;
                float endValue = dayPoint.tile.position;
                // Splits the gap into count + 1 equal parts; with start 0, day 0.4 and count 3,
                // the labels land at 0.1, 0.2 and 0.3.
                float rawStep = (endValue - startValue) / (count + 1);

                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                for (int i = 1; i <= count; i++) {
                    float value = startValue + i * rawStep;

                    long time = seekBar.timeForValue(value);
                    calendar.setTimeInMillis(time);

                    // round to the nearest hour
                    int minute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.MINUTE, 0);
                    if (minute > 30) {
                        calendar.add(Calendar.HOUR, 1);
                    }

                    time = DateUtil.addHours(calendar.getTimeInMillis(), timeZoneOffset);
                    LabelInfo pendingLabelPoint = new LabelInfo(value, formatTime(time), time);
                    // Inserting just before the day label keeps labelPoints in ascending axis
                    // order.
                    labelPoints.add(labelPoints.indexOf(dayPoint), pendingLabelPoint);
                }
            }

            LabelBounds dayEndX = measureLabel(dayPoint);
            LabelBounds stopBoundsX = measureLabel(endPoint);
            count = Math.round(Math.abs(stopBoundsX.left - dayEndX.right)) / step;
            if (count > 0) {
                float startValue = dayPoint.tile.position + 0;
                float endValue = endPoint.tile.position;
                float rawStep = (endValue - startValue) / (count + 1);

                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                for (int i = 1; i <= count; i++) {
                    float value = startValue + i * rawStep;

                    long time = seekBar.timeForValue(value);
                    calendar.setTimeInMillis(time);

                    // round to the nearest hour
                    int minute = calendar.get(Calendar.MINUTE);
                    calendar.set(Calendar.MINUTE, 0);
                    if (minute > 30) {
                        calendar.add(Calendar.HOUR, 1);
                    }

                    time = DateUtil.addHours(calendar.getTimeInMillis(), timeZoneOffset);
                    LabelInfo pendingLabelPoint = new LabelInfo(value, formatTime(time), time);
                    // Inserting just before the end label keeps the second gap's labels between
                    // the day and end labels.
                    labelPoints.add(labelPoints.indexOf(endPoint), pendingLabelPoint);
                }
            }
            // Measured after all insertions, so cellPositions lines up index for index with
            // labelPoints.
            for (LabelInfo pindingLabelPoint: labelPoints) {
                cellPositions.add(measureLabel(pindingLabelPoint));
            }
            this.cellPositions = cellPositions;
        }
        else {
            // count how many labels fit between the major ticks and insert them evenly spaced
            LabelBounds startBounds = measureLabel(startPoint);
            LabelBounds dayBounds = measureLabel(dayPoint);
            int count = Math.round(Math.abs(startBounds.right - dayBounds.left)) / step;
            if (count > 0) {
                float startValue = startPoint.tile.position + 0;
                float endValue = dayPoint.tile.position;
                float rawStep = (endValue - startValue) / (count + 1);

                for (int i = 1; i <= count; i++) {
                    float value = startValue + i * rawStep;

                    long time = seekBar.timeForValue(value);

                    // move up to the next half hour
                    int minute = DateUtil.minuteOf(time);

                    if (minute > 0 && minute < 30) {
                        time += TimeUnit.MINUTES.toMillis(30 - minute);
                        // The position is recomputed from the shifted time, so in this mode the
                        // label sits where its text says.
                        value = seekBar.valueForTime(time);
                    }
                    else if (minute > 30 && minute < 60) {
                        time += TimeUnit.MINUTES.toMillis(60 - minute);
                        value = seekBar.valueForTime(time);
                    }

                    time = DateUtil.addHours(time, timeZoneOffset);
                    LabelInfo pendingLabelPoint = new LabelInfo(value, formatTime(time), time);
                    labelPoints.add(labelPoints.indexOf(dayPoint), pendingLabelPoint);
                }
            }

            LabelBounds dayEndX = measureLabel(dayPoint);
            LabelBounds stopBoundsX = measureLabel(endPoint);
            count = Math.round(Math.abs(stopBoundsX.left - dayEndX.right)) / step;
            if (count > 0) {
                float startValue = dayPoint.tile.position + 0;
                float endValue = endPoint.tile.position;
                float rawStep = (endValue - startValue) / (count + 1);
                for (int i = 1; i <= count; i++) {
                    float value = startValue + i * rawStep;

                    long time = seekBar.timeForValue(value);

                    // move up to the next half hour
                    int minute = DateUtil.minuteOf(time);

                    if (minute > 0 && minute < 30) {
                        time += TimeUnit.MINUTES.toMillis(30 - minute);
                        value = seekBar.valueForTime(time);
                    }
                    else if (minute > 30 && minute < 60) {
                        time += TimeUnit.MINUTES.toMillis(60 - minute);
                        value = seekBar.valueForTime(time);
                    }

                    time = DateUtil.addHours(time, timeZoneOffset);
                    LabelInfo pendingLabelPoint = new LabelInfo(value, formatTime(time), time);
                    labelPoints.add(labelPoints.indexOf(endPoint), pendingLabelPoint);
                }
            }
            for (LabelInfo pindingLabelPoint: labelPoints) {
                cellPositions.add(measureLabel(pindingLabelPoint));
            }
            this.cellPositions = cellPositions;
        }


        // In-between labels have no tile, so this matches only a label built from a highlighted
        // entry.
        highlightIndex = ListUtils.indexOf(labelPoints, new ListUtils.Filter<LabelInfo>() {
            @Override
            protected boolean condition() {
                return item.tile != null && item.tile.isHighlighted;
            }
        });

        // Replaces any label views from an earlier list right away rather than waiting for the
        // next progress change.
        rebuildViews();
    }

    public static final String formatTime(long time) {
        TimeFormat formatter = SystemContext.getInstance().getClock();
        // Whole hours on a 12-hour clock use formatHms; all other times use formatWithOptions with
        // both options off.
        if (!formatter.isTwentyFourHour() && DateUtil.minuteOf(time) == 0) {
            return formatter.formatHms(time);
        }
        return formatter.formatWithOptions(time, false, false);
    }

    public void setProgress(int progress) {
        if (progress < 0) {
            throw new RuntimeException("Invalid progress value " + progress);
        }

        // Posting defers the change to the seek bar's message queue, so the new progress and its
        // onProgressChanged callback arrive after this call returns.
        seekBar.post(() -> applyProgress(progress));
    }

    private void applyProgress(int progress) {
        seekBar.setProgress(progress);
    }

    private void updateHoverLabel(int progress) {
        // values must already be set. The progress is an entry index, so the bar's max is expected
        // to be values.size() - 1.
        if (progress == 0 || progress == values.size()-1 || progress == dayIndex) {
            touchLabel = null;
        }
        else {
            SeekBarEntry tile = values.get(progress);
            // Converts the index to an axis fraction; for example, with 25 entries, progress 6
            // gives 6 / 24 = 0.25.
            float value = (float)progress/(values.size()-1);
            touchLabel = new LabelInfo(value, seekBar.getLabelForProgress(), tile, DateUtil.addHours(tile.time, timeZoneOffset));
        }

        // Every progress change rebuilds all label views.
        rebuildViews();
    }

    private void rebuildViews() {
        cellContainer.removeAllViews();

        List<LabelBounds> cellPositions = this.cellPositions;
        // Before the first layoutLabels there is nothing to place, and the container stays empty.
        if (cellPositions == null || cellPositions.isEmpty()) {
            return;
        }

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        LabelBounds touchLabelBounds = null;
        if (touchLabel != null) {
            touchLabelBounds = measureLabel(touchLabel);
            TextView textView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            textView.setText(touchLabel.text);
            ViewCompat.setX(textView, touchLabelBounds.left);
            if (DebugFlags.showDebugBounds) {
                textView.setBackgroundColor(0x55FF0000);
            }
            cellContainer.addView(textView);
        }

        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        for (int i = 0; i < cellPositions.size(); i++) {
            LabelBounds dataPoint = cellPositions.get(i);
            if (touchLabelBounds != null) {
                // A fixed label that would touch the hover label, counting the margin, is skipped,
                // so the two never collide.
                if (overlaps(touchLabelBounds, dataPoint, margin)) {
                    continue;
                }
            }
            TextView textView = (TextView) inflater.inflate(dataPoint.layoutRes, this, false);
            textView.setText(labelPoints.get(i).text);
            // The index tag is what onClick reads back.
            textView.setTag(i);
            ViewCompat.setX(textView, dataPoint.left);
            cellContainer.addView(textView);
        }
    }

    /**
     * Label extents are treated as intervals widened by the margin. In LTR, a 100–160 hover label
     * and a 170–230 label with margin 16 overlap because 176 >= 170 and 84 <= 230. The RTL branch
     * mirrors the test for bounds whose left lies at the larger x.
     */
    private boolean overlaps(LabelBounds b1, LabelBounds b2, int margin) {
        if (LayoutDirectionUtils.isRtl(this)) {
            return b1.left + margin >= b2.right && b1.right - margin <= b2.left;
        }
        return b1.right + margin >= b2.left && b1.left - margin <= b2.right;
    }

    private LabelBounds measureLabel(LabelInfo dataPoint) {
        TextView stubLabel = this.timeLabel;
        if (dataPoint.isDay) {
            stubLabel = this.dayLabel;
        }
        // Overwrites the shared stub's text, so its measured width reflects this label only.
        stubLabel.setText(dataPoint.text);
        // Zero measure specs are UNSPECIFIED, giving the text's natural width.
        stubLabel.measure(0, 0);
        int itemWidth = stubLabel.getMeasuredWidth();
        int halfWidth = itemWidth / 2;
        int minX = seekBar.getAxisStart();
        int axisWidth = seekBar.getAxisWidth();
        int x;
        // Centres the label on its point along the axis. In LTR, with axis start 20, axis width
        // 400, fraction 0.25 and a 60 px label, x = 20 + 100 - 30 = 90; sumPixels combines the
        // terms for the current layout direction.
        if (dataPoint.fraction == 0) {
            x = LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[] {minX, -halfWidth});
        }
        else if (dataPoint.fraction == 1) {
            x = LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[] {minX, axisWidth, -halfWidth});
        }
        else {
            int px = Math.round(dataPoint.fraction * axisWidth);
            x = LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[] {minX, px, -halfWidth});
        }

        LabelBounds bounds = new LabelBounds();
        bounds.left = x;
        // The far edge is derived from the absolute left plus the item width, again according to
        // the layout direction.
        bounds.right = LayoutDirectionUtils.offsetPixels(LayoutDirectionUtils.isRtl(this), Math.abs(bounds.left), itemWidth);
        if (dataPoint.isDay) {
            bounds.layoutRes = R.layout.view_time_line_day_item;
        }
        else {
            bounds.layoutRes = R.layout.view_time_line_item;
        }
        return bounds;
    }

    /**
     * Takes effect only the next time labels are laid out, after a setValues call.
     */
    public void setRoundingMode(int roundingMode) {
        this.roundingMode = roundingMode;
    }

    private static class LabelBounds {
        /**
         * Layout inflated for this label in rebuildViews: the day layout or the time layout.
         */
        private int layoutRes;
        private float left;
        private float right;
    }

    private static class LabelInfo {
        /**
         * Position along the axis, from 0 at the start to 1 at the end.
         */
        public float fraction;
        public String text;
        public boolean isDay;
        public long time;
        /**
         * Null for in-between labels, which are made from interpolated times rather than entries.
         */
        public SeekBarEntry tile;

        public LabelInfo(float fraction, String text, long time) {
            this(fraction, text, null, time);
        }

        public LabelInfo(float fraction, String text, SeekBarEntry tile, long time) {
            super();
            this.fraction = fraction;
            this.text = text;
            this.tile = tile;
            this.time = time;
        }
    }

    /**
     * Applies to labels built or hover labels updated after this call; labels already shown keep
     * their text.
     */
    public void setTimeZone(float timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public float getTimeZone() {
        return this.timeZoneOffset;
    }
}
