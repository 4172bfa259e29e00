/*
 * Mutable row model for the location list. Every field is public and starts false, 0 or null, so
 * whoever builds a row sets only what that row shows; the home row is marked by home and an index
 * of -1.
 */
package yo.host.ui.location.organizer;

/**
 * One row of the location search list: the home row, a recent location or a search suggestion.
 */
public class LocationItem {
    /** Position in the source list (recents or server response); -1 for the home row. */
    public int index;
    public String locationId;
    public String title;
    public String subtitle;
    public int iconId;
    public boolean iconClickable;
    public boolean hasInfo;
    public boolean home;
    public boolean favorite;
    public boolean draggable;
    public boolean inProgress;
    public boolean actionVisible;
    public String actionText;
    public int actionIconId;
    public boolean actionOutlined;
    public boolean actionWide;
    /** Local time text, or null when not shown. */
    public String time;
    public Weather weather;
    public boolean weatherLoading;
}
