/*
 * Adapts a list of ProviderItem rows for a list view and keeps the selected index itself. Each
 * row's radio button reports a user pick, which updates selectedIndex, redraws the list and fires
 * onSelectionChange. Setters for header, layout and summary visibility redraw the list at once.
 * The summaries map overrides an item's own summary.
 */
package yo.host.ui.weather;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import rs.lib.event.Event;
import rs.lib.signal.Signal;

import yo.app.R;
import yo.host.ui.weather.provider.ProviderItem;

/**
 * Single-choice list of weather providers. The summary of a row is taken from the summaries map
 * (keyed by provider id) when it has one, otherwise from the item.
 */
public class ProviderListAdapter extends BaseAdapter {
    /**
     * Dispatched with a null event and only for user picks; listeners read getSelectedIndex() for
     * the new row.
     */
    public final Signal<Event> onSelectionChange = new Signal<Event>();
    private final Context context;
    private final List<ProviderItem> items;
    private final Map<String, String> summaries;
    /**
     * An index outside 0..count-1, such as -1, leaves every radio button unchecked.
     */
    private int selectedIndex;
    private boolean headerVisible = true;
    /**
     * False by default, so summaries stay hidden until setSummaryVisible(true) is called.
     */
    private boolean summaryVisible;
    private int itemLayout = R.layout.provider_list_item_layout;

    public ProviderListAdapter(Context context, List<ProviderItem> items, int selectedIndex, Map<String, String> summaries) {
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.summaries = summaries;
    }

    public void setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
        notifyDataSetChanged();
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        notifyDataSetChanged();
    }

    public void setSummaryVisible(boolean summaryVisible) {
        this.summaryVisible = summaryVisible;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        // Setting the same index skips the redraw; this setter never fires onSelectionChange.
        if (this.selectedIndex == selectedIndex) return;
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view keeps the state of its last row, which is why every part below is set on
        // every call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(itemLayout, parent, false);
        }
        ProviderItem item = items.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(item.name);

        // containsKey lets a map entry win even when its value is null or empty, and that hides
        // the row's summary; for example, {"a": ""} hides the summary of item "a" even if the item
        // has one.
        String summary = summaries.containsKey(item.id) ? summaries.get(item.id) : item.summary;
        TextView summaryView = view.findViewById(R.id.summary);
        boolean hasSummary = summaryVisible && !TextUtils.isEmpty(summary);
        summaryView.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
        if (hasSummary) summaryView.setText(summary);

        View header = view.findViewById(R.id.header);
        // Only row 0 shows a header, and only in layouts that have one.
        if (header != null) header.setVisibility(headerVisible && position == 0 ? View.VISIBLE : View.GONE);

        CompoundButton radio = view.findViewById(R.id.radio);
        // The old listener of a recycled view still refers to its earlier position, so it is
        // removed before setChecked; otherwise the programmatic check would count as a user pick.
        radio.setOnCheckedChangeListener(null);
        radio.setChecked(position == selectedIndex);
        radio.setOnCheckedChangeListener((button, checked) -> {
            // An uncheck event, or a check of the row already selected, changes nothing.
            if (!checked || selectedIndex == position) return;
            selectedIndex = position;
            // The redraw unchecks the previously selected row's radio button.
            notifyDataSetChanged();
            onSelectionChange.dispatch(null);
        });
        return view;
    }
}
