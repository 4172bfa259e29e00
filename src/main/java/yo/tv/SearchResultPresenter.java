/*
 * A leanback RowPresenter whose row view is a bare, padded TextView built in code, with no header
 * and no dimming on selection.
 */
package yo.tv;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

/**
 * Shows a search result row as one focusable line of text, the row header's name; a click
 * hands the header item to the row's click listener.
 */
public class SearchResultPresenter extends RowPresenter {

    public SearchResultPresenter() {
        // With no header presenter, leanback draws no separate header; the header's name is shown
        // in the text instead.
        setHeaderPresenter(null);
        setSelectEffectEnabled(false);
    }

    @Override
    protected ViewHolder createRowViewHolder(ViewGroup parent) {
        TextView view = new TextView(parent.getContext());
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px on every side.
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return new ViewHolder(view);
    }

    @Override
    protected void onBindRowViewHolder(final ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        final Row row = (Row) item;
        TextView view = (TextView) vh.view;
        // A row with no header item shows empty text.
        view.setText(row.getHeaderItem() == null ? "" : row.getHeaderItem().getName());
        view.setOnClickListener(v -> {
            if (vh.getOnItemViewClickedListener() != null) {
                // The listener is read at click time, so one set after binding still gets the
                // click. It receives null for the item view holder, the header item as the item,
                // then the row's holder and the row.
                vh.getOnItemViewClickedListener().onItemClicked(null, row.getHeaderItem(), vh, row);
            }
        });
    }
}
