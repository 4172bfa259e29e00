/*
 * The two indexes are fixed at construction, while the three scroll flags start false and can be
 * set afterward; toString reports only the indexes and verticalScroll, e.g. 'ScrollTarget: cat=2,
 * item=5, vertical=false'.
 */
package yo.host.ui.landscape.livedata.actionmode;

/** Where the organizer lists scroll to: a category row and an item in it. */
public class ScrollTarget {
    public final int categoryIndex;
    public final int itemIndex;
    public boolean verticalScroll;
    public boolean scrollToMiddle;
    public boolean smoothScroll;

    public ScrollTarget(int categoryIndex, int itemIndex) {
        this.categoryIndex = categoryIndex;
        this.itemIndex = itemIndex;
    }

    @Override
    public String toString() {
        return "ScrollTarget: cat=" + categoryIndex + ", item=" + itemIndex + ", vertical=" + verticalScroll;
    }
}
