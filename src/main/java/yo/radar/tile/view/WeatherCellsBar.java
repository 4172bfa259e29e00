/*
 * Lays out a row of weather icons, one ImageView per WeatherCell, each occupying a fixed-width
 * slot. The row runs from the start edge in the current layout direction, inset by a double
 * content margin. setWeatherCells replaces the children and requests layout. onLayout then
 * positions child i for cell i, so the child count and the list must stay in step.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import rs.lib.collect.ListUtils;
import rs.lib.util2.LayoutDirectionUtils;

import yo.app.R;

public class WeatherCellsBar extends ViewGroup {

    private List<WeatherCell> weatherCells = Collections.emptyList();
    /**
     * Slot width in pixels, also used as the bar's height and as each non-empty icon's height.
     */
    private int cellWidth = 48;
    /**
     * Extra width added to each slot, split evenly as left and right padding on the icon.
     */
    private int cellHorizontalPadding;

    public WeatherCellsBar(Context context) {
        this(context, null);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full width offered and a fixed height of one cell.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = cellWidth;

        ListUtils.first(weatherCells, new ListUtils.Filter<WeatherCell>() {
            @Override
            protected boolean condition() {
                return !item.isEmpty();
            }
        });

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int margin = getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        int sideX = LayoutDirectionUtils.isRtl(this) ? r-l: 0;
        // The first slot starts one double margin in from the start edge, which is the right edge
        // in RTL.
        int x = sideX + LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[]{margin});
        int y = getPaddingTop();
        // A null list from setWeatherCells leaves no children, so this return comes before the
        // list is touched.
        if (getChildCount() == 0) {
            return;
        }
        if (weatherCells.isEmpty()) {
            return;
        }

        // Integer division happens before rounding, so an odd padding loses one pixel; for
        // example, 9 gives 4 on each side.
        int halfHorizontalPadding = Math.round(cellHorizontalPadding/2);
        for (int i = 0; i < weatherCells.size(); i++) {
            View view = getChildAt(i);
            int right = LayoutDirectionUtils.sumPixels(LayoutDirectionUtils.isRtl(this), new int[] {cellWidth, cellHorizontalPadding}) + x;
            // in RTL the cells advance to the left, so the edges swap
            if (LayoutDirectionUtils.isRtl(this)) {
                int swap = right;
                right = x;
                x = swap;
            }
            // Empty cells still take their slot's width but get zero height, so they show nothing
            // and later icons keep their positions.
            view.layout(x, y, right, y + (weatherCells.get(i).isEmpty() ? 0 : cellWidth));
            view.setPadding(halfHorizontalPadding, view.getPaddingTop(), halfHorizontalPadding, view.getPaddingBottom());
            // In RTL the swap has already left x on this cell's left edge, where the next cell
            // starts, so only LTR moves x forward.
            if (!LayoutDirectionUtils.isRtl(this)) {
                x = right;
            }
        }
    }

    public void setWeatherCells(List<WeatherCell> weatherCells) {
        this.weatherCells = weatherCells;
        removeAllViews();
        if (weatherCells == null || weatherCells.isEmpty()) {
            return;
        }
        for (int i = 0; i < weatherCells.size(); i++) {
            // An ImageView is added even for empty cells, so child indices match cell indices in
            // onLayout.
            ImageView view = new ImageView(getContext());
            // Tints every icon white.
            view.setColorFilter(0xFFFFFFFF);
            if (!weatherCells.get(i).isEmpty()) {
                view.setImageResource(weatherCells.get(i).iconId);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            addView(view);
        }
        invalidate();
        requestLayout();
    }

    /**
     * No relayout is requested here; the new width applies from the next measure and layout pass.
     */
    public void setCellWidth(int size) {
        cellWidth = size;
    }

    public void setCellHorizontalPadding(int pad) {
        cellHorizontalPadding = pad;
    }

    public int getCellHorizontalPadding() {
        return cellHorizontalPadding;
    }
}
