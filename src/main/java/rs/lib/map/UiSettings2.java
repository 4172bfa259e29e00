package rs.lib.map;

/**
 * Switches for the map's user gestures, zoom controls and compass.
 */
public interface UiSettings2 {
    void setScrollGesturesEnabled(boolean value);
    void setZoomGesturesEnabled(boolean value);
    void setZoomControlsEnabled(boolean value);
    void setCompassEnabled(boolean value);
}
