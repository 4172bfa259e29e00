/*
 * Computes a pixel width for horizontal-list items from the screen width minus margins and the
 * nominal item size. The width is chosen so the list always shows a fractional last item, cut to
 * between a quarter and three quarters.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.content.res.Configuration;

import rs.lib.DeviceConfig;
import rs.lib.util.DisplayUtils;

import yo.app.R;

/**
 * Calculates the horizontal thumbnail list display size
 * depending on current display size and number of column
 */
public class ThumbnailSizer {

    public static int getColumnCount(Context ctx) {

        int itemSize = (int) Math.round(ctx.getResources().getDimension(R.dimen.organizer_horizontal_list_item_size));

        // the shorter screen side is used, unless a tablet layout is shown in landscape
        int[] size = DisplayUtils.getScreenSize(ctx);
        int screenSidePx = Math.min(size[0], size[1]);

        int contentMargin = ctx.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        int contentWidth = screenSidePx - (2 * contentMargin);
        // Tablet landscape uses the first screen dimension instead of the shorter side.
        if (DeviceConfig.tabletLayout && ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentWidth = size[0] - (2 * contentMargin);
        }
        return computeColumns(contentWidth, itemSize);
    }

    private static int computeColumns(int listItemWidth, int itemSize) {
        float columns = (float) listItemWidth / (float) itemSize;
        float floor = (float) Math.floor(columns);
        float remainder = (float) (columns % 1);
        // Example: width 1000, item 310 gives 3.2258 columns, remainder raised to 0.25, 1000 /
        // 3.25 = 308.
        int adjusted = Math.round(listItemWidth / (floor + Math.max(remainder, RESIZE_EPS)));
        // Example: item 260 gives 3.846 columns, so 1000 / 4.25 = 235.
        if (remainder > 1 - RESIZE_EPS) {
            adjusted = Math.round(listItemWidth / (floor + 1 + RESIZE_EPS));
        }
        return adjusted;
    }

    static private float RESIZE_EPS = 0.25f;
}
