/*
 * Mutable bag; every flag starts false and both colors start at 0 until the sender sets them.
 */
package yo.host.ui.landscape.livedata.actionmode.state;

/** The add button (speed dial) and its actions. */
public class SpeedDialState {
    public boolean visible;
    public boolean open;
    public boolean openEnabled;
    public boolean cameraEnabled;
    public boolean storageAllowed;
    public int fabColor;
    public int fabColorPressed;
}
