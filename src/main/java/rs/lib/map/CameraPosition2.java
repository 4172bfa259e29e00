/*
 * Immutable map camera state: the target coordinate and zoom level, as MapView.getCameraPosition
 * returns and camera events dispatch.
 */
package rs.lib.map;

public final class CameraPosition2 {
    private final LatLng2 target;
    private final float zoom;

    public CameraPosition2(LatLng2 target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public final LatLng2 getTarget() {
        return this.target;
    }

    public final float getZoom() {
        return this.zoom;
    }
}
