/*
 * Mutable bag; all fields start false or null until the sender sets them.
 */
package yo.host.ui.landscape.livedata.actionmode.state;

/** The top section: whether it shows, and the landscape binding of the geo location. */
public class BindingPropertyState {
    public boolean visible;
    public boolean useGeoLocation;
    public String title;
}
