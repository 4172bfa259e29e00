/*
 * Mutable model of one organizer row. key and title are fixed at construction, items starts as an
 * empty list while landscapes starts null, and the public flags are set afterward by whoever
 * builds the rows.
 */
package yo.host.ui.landscape;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the organizer: a category of landscapes under its key ("native", "author", "recent",
 * "near", "random" or a showcase group id).
 */
public class LandscapeCategory {
    public final String key;
    public final String title;
    /**
     * Starts as an empty list, which toString relies on for its size.
     */
    public List<Landscape2> items = new ArrayList<>();
    /** Landscapes of a showcase group before they become items. */
    public List<Landscape2> landscapes;
    public int orientation;
    public boolean loading;
    public boolean seen;
    public boolean isNew;
    public long newAgeMs;
    public boolean isPremium;
    public boolean hasNewItems;
    public boolean needsUpdate;
    public boolean selectionActive;
    public boolean hasSelection;
    public boolean editable;
    public boolean deletable;
    public boolean showAdd;
    public boolean showFind;
    public boolean showEdit;
    public boolean showLink;
    public boolean showNew;
    public boolean showPlaceholder;
    /**
     * Like Landscape2.selectable, this is the only flag here that starts true.
     */
    public boolean showThumbnails = true;
    public boolean selectedByDefault;
    public boolean stub;
    public int kind;
    public int order;

    public LandscapeCategory(String key, String title) {
        this.key = key;
        this.title = title;
    }

    @Override
    public String toString() {
        // e.g. 'LandscapeCategory: recent, items=3'.
        return "LandscapeCategory: " + key + ", items=" + items.size();
    }
}
