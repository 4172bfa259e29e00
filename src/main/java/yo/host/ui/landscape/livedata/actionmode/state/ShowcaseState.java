/*
 * Mutable bag; the one-argument constructor sets only active and leaves pending and shown false.
 */
package yo.host.ui.landscape.livedata.actionmode.state;

/** The gallery/camera discovery showcase of the add button. */
public class ShowcaseState {
    public boolean active;
    public boolean pending;
    public boolean shown;

    public ShowcaseState() {
    }

    public ShowcaseState(boolean active) {
        this.active = active;
    }
}
