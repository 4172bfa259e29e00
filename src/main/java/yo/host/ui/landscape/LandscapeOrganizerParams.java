/*
 * Builds the landscape organizer's settings from an arguments Bundle and resolves the location it
 * works for. fromArgs copies extras with their defaults, then resolveLocation picks the
 * LocationInfo, then it decides whether geo-location applies and whether the geo city differs from
 * the last recorded city. differsFrom compares two instances by location and geo mode only.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import rs.lib.DebugLog;
import rs.lib.util3.DebugFlags;
import rs.lib.util.Utils;
import yo.host.YoHost;
import yo.host.options.FeatureFlags;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerParams {
    public boolean isNewGeoLocation;
    public boolean useGeoLocation;
    public boolean showNew;
    public String locationId;
    public boolean showDefaultLandscape;
    public boolean openEnabled;
    public boolean openCameraEnabled;
    private String selectedLandscapeId;
    public String scrollToLandscapeId;
    public boolean scrollToNearby;
    public boolean scrollToMiddle;
    public LocationInfo location;
    public boolean galleryAndCameraDiscovery;
    public boolean landscapeSelectionMode;
    /**
     * When null, resolveLocation falls back to the location manager's selected location.
     */
    public String resolvedLocationId;

    public static LandscapeOrganizerParams fromArgs(Bundle extras) {
        LandscapeOrganizerParams p = new LandscapeOrganizerParams();
        p.scrollToLandscapeId = extras.getString("extra_scroll_to_landscape", null);
        p.scrollToMiddle = extras.getBoolean("extra_scroll_to_middle", false);
        p.scrollToNearby = extras.getBoolean("extra_scroll_to_nearby", false);
        p.showNew = extras.getBoolean("extra_show_new", false);
        p.locationId = extras.getString("locationId");
        p.resolvedLocationId = extras.getString("resolvedLocationId");
        p.showDefaultLandscape = extras.getBoolean("extra_show_default_landscape", false);
        p.selectedLandscapeId = extras.getString("selectedLandscapeId");
        // Both open flags default to true when missing; the other booleans default to false.
        p.openEnabled = extras.getBoolean("openEnabled", true);
        p.openCameraEnabled = extras.getBoolean("extra_open_camera_enabled", true);
        p.galleryAndCameraDiscovery = extras.getBoolean("extra_gallery_and_camera_buttons_discovery", false);
        // Must run after resolvedLocationId is read above, since resolveLocation chooses its
        // lookup by that field; it throws when no LocationInfo is found.
        p.resolveLocation();
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();

        p.landscapeSelectionMode = extras.getBoolean("extra_landscape_selection_mode", false);
        // In selection mode useGeoLocation stays false, so the geo check below is skipped.
        if (!p.landscapeSelectionMode) {
            // Geo-location applies only when the selected id is "#home" and geo-location is
            // enabled.
            p.useGeoLocation = "#home".equals(locationManager.getSelectedId()) && locationManager.isGeoLocationEnabled();
        }

        if (p.useGeoLocation) {
            String geoLocationId = locationManager.getGeoLocationInfo().getLocationId();
            String cityId = geoLocationId != null ? locationManager.resolveCityId(geoLocationId) : null;
            String lastCityId = FeatureFlags.getLastCityId();
            // True only when a last city is recorded and differs from the current geo city: last
            // "A" with current "B" gives true, no last city gives false, and a missing geo id
            // makes cityId null so any recorded last city counts as new.
            p.isNewGeoLocation = (lastCityId != null && !Utils.areEqual(lastCityId, cityId));
            DebugLog.logDebug("LandscapeOrganizerParams.init(), lastCityId=" + lastCityId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + p.isNewGeoLocation);
        }

        if (DebugFlags.enabled) {
            DebugLog.logDebugFormatted("LandscapeOrganizerParams", "fromArgs: selectedId=%s, showNew=%b, discovery=%b", p.selectedLandscapeId, p.showNew, p.galleryAndCameraDiscovery);
        }

        return p;
    }

    private void resolveLocation() {
        // These Crashlytics keys record which ids were used, so the IllegalStateException below
        // carries them in its crash report.
        Crashlytics.setString("this.resolvedLocationId", resolvedLocationId);
        LocationInfo location;
        if (this.resolvedLocationId == null) {
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            String selectedId = locationManager.getSelectedId();
            String locationId = locationManager.resolveId(selectedId);
            Crashlytics.setString("selectedLocationId", selectedId);
            Crashlytics.setString("resolvedLocationId", locationId);
            location = LocationInfoCollection.geti().get(locationId);
        } else {
            location = LocationInfoCollection.geti().get(this.resolvedLocationId);
        }
        if (location == null) {
            throw new IllegalStateException("LocationInfo is null");
        }

        // A location whose server info has a city id is swapped for that city's LocationInfo;
        // otherwise the resolved location is kept.
        String cityId = location.getServerInfo().getCityId();
        if (cityId != null) {
            location = LocationInfoCollection.geti().get(cityId);
        }
        this.location = location;
    }

    public boolean differsFrom(LandscapeOrganizerParams params) {
        // Both instances need a non-null location; scroll targets and other flags are not
        // compared.
        boolean result = !location.getId().equals(params.location.getId()) || this.useGeoLocation != params.useGeoLocation;
        return result;
    }

    public String getSelectedLandscapeId() {
        return selectedLandscapeId;
    }
}
