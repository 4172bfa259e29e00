/*
 * Mutable state bag. The no-argument constructor leaves it hidden with every field false, 0 or
 * null; the other constructor sets only visible.
 */
package yo.host.ui.landscape.livedata.actionmode;

/**
 * A choice shown to the user: the geo/everywhere page choice (page, titles) or a yes/no question
 * (message); visible opens it.
 */
public class BindingChoiceState {
    public boolean visible;
    public String message;
    public boolean animate;
    public boolean keepPosition;
    public int page;
    public CharSequence[] titles;

    public BindingChoiceState() {
    }

    public BindingChoiceState(boolean visible) {
        this.visible = visible;
    }
}
