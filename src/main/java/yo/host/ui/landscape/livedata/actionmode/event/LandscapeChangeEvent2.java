/*
 * Mutable bag; data carries any extra payload as a plain Object.
 */
package yo.host.ui.landscape.livedata.actionmode.event;

/** A landscape the user made or edited: its id and thumbnail. */
public class LandscapeChangeEvent2 {
    public String landscapeId;
    public String thumbnailUrl;
    public Object data;
}
