package rs.lib.map.overlay;

/**
 * Handle to an overlay already on the map: show, hide, drop cached tiles, remove.
 */
public interface TileOverlay2 {
    void setVisible(boolean visible);

    boolean isVisible();

    void clearTileCache();

    void remove();
}
