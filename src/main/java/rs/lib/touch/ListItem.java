/*
 * Describes one selectable entry: id and title are fixed, while summary, details and checked may
 * change after construction, and toString gives only the title.
 */
package rs.lib.touch;

/**
 * An entry of a choice list: the value it stands for, its title, and optional lines under it.
 */
public class ListItem {
    public final String id;
    public final String title;
    public String summary;
    public String details;
    public boolean checked;

    public ListItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public String toString() {
        return this.title;
    }
}
