/*
 * Interface for a map widget implementation: lifecycle calls, zoom and type settings, tile
 * overlays, markers, camera movement, styling, and two signals for readiness and camera changes.
 * Coordinates and options pass through the library's own LatLng2, MarkerOptions2 and
 * TileOverlayOptions2 types.
 */
package rs.lib.map;

import android.app.Activity;
import android.content.Context;

import rs.lib.map.overlay.TileOverlay2;
import rs.lib.map.overlay.TileOverlayOptions2;
import rs.lib.signal.Signal;

public interface MapView {
    void onResume();
    void onPause();

    void setMinZoom(int zoom);
    void setMaxZoom(int zoom);
    void setMapType(int type);

    boolean isEnabled();

    TileOverlay2 addTileOverlay(TileOverlayOptions2 options);

    void createMap(Activity activity, int containerId);

    void loadMap();

    void dispose();

    void attach(Activity activity);

    void requestPermission(Activity activity, int requestCode);

    void applyStyle(Context context, int resourceId);

    void animateToPosition(LatLng2 position, int durationInMillis);

    void addMarker(MarkerOptions2 options);

    CameraPosition2 getCameraPosition();

    UiSettings2 getUiSettings2();

    Projection2 getProjection2();

    float getMinZoom();
    float getMaxZoom();

    Signal<Boolean> getReadyEvents();
    Signal<CameraPosition2> getCameraEvents();
}
