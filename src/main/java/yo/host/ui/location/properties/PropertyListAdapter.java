/*
 * Binds ListItem rows into a layout given by the caller, which must hold title, summary and
 * details text views; summary and details collapse when empty.
 */
package yo.host.ui.location.properties;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rs.lib.touch.ListItem;

import yo.app.R;

/**
 * Rows of title, summary and details; each row view carries its ListItem as its tag, so click
 * handlers read the item from the view.
 */
public class PropertyListAdapter extends ArrayAdapter<ListItem> {
    private final int layoutId;

    public PropertyListAdapter(Context context, int layoutId, List<ListItem> items) {
        super(context, layoutId, items);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        ListItem item = getItem(position);
        // Set on every bind, because a recycled view would otherwise still carry the tag of the
        // item it showed before.
        view.setTag(item);
        ((TextView) view.findViewById(R.id.title)).setText(item.title);
        setText(view.findViewById(R.id.summary), item.summary);
        setText(view.findViewById(R.id.details), item.details);
        return view;
    }

    /**
     * Hides the view with GONE for null or empty text, so it takes no space. Visibility is set
     * both ways on every call because a recycled row may have been hidden for an earlier item.
     */
    private static void setText(TextView view, String text) {
        boolean visible = !TextUtils.isEmpty(text);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) view.setText(text);
    }
}
