/*
 * Landscape2 fixed to the 'near' category, with an extra isUnlocked flag that starts false.
 */
package yo.host.ui.landscape;

/**
 * A photo landscape of the current location ("near" category).
 */
public class PhotoLandscapeItem extends Landscape2 {
    public boolean isUnlocked;

    public PhotoLandscapeItem(String id) {
        super("near", id);
    }
}
