/*
 * Mutable result, filled in while the organizer is open and copied into the result Intent by
 * writeTo.
 */
package yo.host.ui.landscape.viewmodel.data.model;

import android.content.Intent;

/**
 * What the landscape organizer hands back when it closes: the chosen landscape and what changed.
 */
public class LandscapeOrganizerResult {
    public int resultCode;
    public String landscapeId;
    public String category;
    public boolean landscapeModified;
    public boolean landscapeRemoved;
    public boolean photoImported;
    public boolean unlocked;
    public boolean galleryDiscoveryShown;
    public boolean random;
    public boolean fromGeoPage;

    /**
     * Writes only five extras: category travels under the key extra_landscape_name and fromGeoPage
     * under extra_select_to_geo_location, while resultCode and the other flags stay out of the
     * intent.
     */
    public void writeTo(Intent intent) {
        intent.putExtra("selectedLandscapeId", landscapeId);
        intent.putExtra("extra_landscape_modified", landscapeModified);
        intent.putExtra("extra_landscape_unlocked", unlocked);
        intent.putExtra("extra_landscape_name", category);
        intent.putExtra("extra_select_to_geo_location", fromGeoPage);
    }
}
