/*
 * Mutable bag; index is the item's position in the row named by categoryId.
 */
package yo.host.ui.landscape.livedata.actionmode.event;

/** An item of a category row changed (updated) or was removed. */
public class LandscapeSelectionEvent {
    public String categoryId;
    public int index;
    public boolean updated;
    public boolean removed;
}
