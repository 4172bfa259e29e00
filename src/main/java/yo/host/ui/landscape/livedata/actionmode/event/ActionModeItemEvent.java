/*
 * Only categoryId is fixed; the three flags start false, and the sender sets those that apply,
 * which may be more than one.
 */
package yo.host.ui.landscape.livedata.actionmode.event;

/** A category row changed (changed), lost its items (empty) or its selection (removed). */
public class ActionModeItemEvent {
    public final String categoryId;
    public boolean changed;
    public boolean empty;
    public boolean removed;

    public ActionModeItemEvent(String categoryId) {
        this.categoryId = categoryId;
    }
}
