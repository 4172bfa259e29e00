/*
 * Mutable view model of one organizer cell. Only categoryId and id are fixed at construction;
 * every other field is public and is filled in afterward by whoever builds the organizer lists.
 */
package yo.host.ui.landscape;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * One landscape cell of the organizer: its id (landscape id or url), the category it is shown in,
 * and what the cell shows. premium is true while the landscape stays locked.
 */
public class Landscape2 {
    public final String categoryId;
    public final String id;
    public LandscapeInfo info;
    public String title;
    public String name;
    public String description;
    public String url;
    public String thumbnailUrl;
    public String filePath;
    public int type;
    public int order;
    public int downloads;
    public boolean selected;
    /**
     * The only flag that starts true; the other booleans start false, ints at 0 and strings null.
     */
    public boolean selectable = true;
    public boolean editable;
    public boolean deletable;
    public boolean local;
    public boolean isDefault;
    public boolean isNew;
    public boolean premium;
    public boolean featured;
    public boolean isNight;
    public boolean isPhoto;
    public boolean isAvailable;
    public boolean hasManifest;
    public boolean pendingScroll;
    public boolean hasLabel;
    public String label;
    public boolean tinted;
    public boolean showBottomRight;
    public boolean showFooter;
    public String footerText;

    public Landscape2(String categoryId, String id) {
        this.categoryId = categoryId;
        this.id = id;
    }

    @Override
    public String toString() {
        // Prints only the category and id, e.g. 'Landscape2: author/abc', so two items with the
        // same pair print alike.
        return "Landscape2: " + categoryId + "/" + id;
    }
}
