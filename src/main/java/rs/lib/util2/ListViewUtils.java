/*
 * Sizes a ListView to show all rows at once by measuring each adapter view and setting the total
 * as its layout height.
 */
package rs.lib.util2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {
    public static void setListViewHeightToFitChildren(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            return;
        }

        int totalHeight = list.getPaddingTop() + list.getPaddingBottom();
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, list);

            if (child instanceof ViewGroup) {
                child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural size.
            child.measure(0, 0);
            totalHeight += child.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // Dividers sit between rows: three 40px rows, 8px padding on each side and 2px dividers
        // give 16 + 120 + 4 = 140.
        params.height = totalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
        list.setLayoutParams(params);
    }
}
