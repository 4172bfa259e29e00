/*
 * Array adapter over title/value pairs: the rows show the title, and the handler gets the whole
 * Item back from the adapter.
 */
package yo.host.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Plain list adapter for simple menus: each row shows an item's title, the click handler reads its value.
 */
public class DummyAdapter extends ArrayAdapter<DummyAdapter.Item> {

    /**
     * The array form can't grow or shrink later, because ArrayAdapter wraps an array in a
     * fixed-size list; use the List form for a menu that changes.
     */
    public DummyAdapter(Context context, int resource, int textViewResourceId, Item[] items) {
        super(context, resource, textViewResourceId, items);
    }

    public DummyAdapter(Context context, int resource, int textViewResourceId, List<Item> items) {
        super(context, resource, textViewResourceId, items);
    }

    public static class Item {
        public final String title;
        public final String value;

        public Item(String title, String value) {
            this.title = title;
            this.value = value;
        }

        /**
         * ArrayAdapter fills the row's text view from toString(), so this is what makes the title
         * appear.
         */
        @Override
        public String toString() {
            return title;
        }
    }
}
