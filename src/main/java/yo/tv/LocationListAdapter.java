/*
 * Adapter that shows a caller-owned list of LocationItem rows in the navigation list and forwards
 * row clicks and focus changes to the owning NavigationLocationFragment. Each row shows the item's
 * title and a home icon when the item is flagged selected. The list object is shared: getItems
 * returns it, and insertItem, removeItem and moveItem change it and send the matching notify call
 * so the RecyclerView animates the change. Items whose id starts with "#" are menu entries with no
 * LocationInfo.
 */
package yo.tv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import rs.lib.util.Utils;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationListAdapter extends RecyclerView.Adapter {
    /**
     * The focus listener a row had before focusListener replaced it; it is overwritten by each
     * createItemViewHolder, so it holds the one from the most recently inflated row.
     */
    private View.OnFocusChangeListener savedFocusListener;
    private final NavigationLocationFragment owner;
    private List<LocationItem> items;
    /**
     * One listener shared by all rows: the owner hears the change first, then any listener the row
     * had before is still called.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            owner.onListFocusChanged(v, hasFocus);
            if (savedFocusListener != null) savedFocusListener.onFocusChange(v, hasFocus);
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder yoViewHolder, int i) {
        bindItemViewHolder((LocationViewHolder) yoViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    /**
     * Row model: selected marks the home row for its icon, and title overrides the name from
     * LocationInfo.
     */
    public static class LocationItem {
        public String locationId;
        public boolean selected;
        public String title;

        public LocationItem(String id) {
            locationId = id;
        }

        /**
         * Special entries have no stored info and return null; other ids are looked up in
         * LocationInfoCollection.
         */
        public LocationInfo getInfo() {
            if (isSpecial()) return  null;
            return LocationInfoCollection.geti().get(locationId);
        }

        public String getTitle() {
            // An explicit title wins; special entries need one set, since their getInfo() returns
            // null.
            if (title != null) return title;
            return getInfo().getName();
        }

        // ids starting with "#" are menu entries, not locations
        public boolean isSpecial() {
            // Only a leading "#" counts: "#debug" is special, "a#b" is not.
            return locationId.indexOf("#") == 0;
        }

        @Override
        public String toString() {
            return getTitle();
        }
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        public final ImageView homeIcon;
        public TextView labelView;

        public LocationViewHolder (View view) {
            super(view);
            homeIcon = view.findViewById(R.id.location_home_icon);
            labelView = view.findViewById(R.id.location_label);
        }
    }

    public LocationListAdapter(final NavigationLocationFragment owner, List<LocationItem> items) {
        this.owner = owner;
        this.items = items;
    }

    public LocationViewHolder createItemViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.navigation_location_item, viewGroup, false);
        // Captured before replacement so focusListener can chain to it.
        savedFocusListener = itemView.getOnFocusChangeListener();
        itemView.setOnFocusChangeListener(focusListener);
        return new LocationViewHolder(itemView);
    }

    public void bindItemViewHolder(LocationViewHolder holder, final int position) {
        final LocationItem item = items.get(position);
        // INVISIBLE rather than GONE keeps the icon's space, so labels line up whether or not a
        // row is home.
        holder.homeIcon.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        holder.labelView.setText(item.toString());
        // The click listener is set again on every bind, so it always refers to the item now at
        // this position.
        holder.itemView.setOnClickListener(o -> onItemClicked(item, o));
    }

    private void onItemClicked(LocationItem item, View view) {
        owner.onItemClick(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void insertItem(LocationItem item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The item is removed and then inserted at the index in the shortened list; for [A,B,C],
     * moveItem(0,2) gives [B,C] and then [B,C,A].
     */
    public void moveItem(int from, int to) {
        if (to == from) return;
        LocationItem item = items.get(from);
        items.remove(from);
        items.add(to, item);
        notifyItemMoved(from, to);
    }

    public List<LocationItem> getItems() {return items; }

    public LocationItem getItem(int position) {return items.get(position); }

    /**
     * Linear search with Utils.areEqual; returns the first matching position, or -1 when the id is
     * not in the list.
     */
    public int indexOfLocation(String locationId) {
        int len = items.size();
        for (int i = 0; i < len; i++) {
            if (!Utils.areEqual(items.get(i).locationId, locationId)) continue;
            return i;
        }
        return -1;
    }
}
