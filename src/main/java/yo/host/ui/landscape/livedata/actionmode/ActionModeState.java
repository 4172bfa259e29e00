/*
 * Holds action-mode flags; the constructor sets only started, enabled starts true and the rest
 * false.
 */
package yo.host.ui.landscape.livedata.actionmode;

public class ActionModeState {
    public boolean started;
    public boolean editable;
    public boolean pinned;
    public boolean selected;
    public boolean enabled = true;

    public ActionModeState(boolean started) {
        this.started = started;
    }

    @Override
    public String toString() {
        // Letters e, p, s, d print editable, pinned, selected, enabled.
        return String.format("ActionModeState: started=%b, e=%b, p=%b, s=%b, d=%b", started, editable, pinned, selected, enabled);
    }
}
