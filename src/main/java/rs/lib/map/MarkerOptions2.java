/*
 * Immutable marker description of icon resource id, position and alpha, with value equality,
 * passed to MapView.addMarker.
 */
package rs.lib.map;

import kotlin.jvm.internal.Intrinsics;

public final class MarkerOptions2 {
    private final int iconResId;
    private final LatLng2 position;
    private final float alpha;

    public MarkerOptions2(int iconResId, LatLng2 position, float alpha) {
        this.iconResId = iconResId;
        this.position = position;
        this.alpha = alpha;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final LatLng2 getPosition() {
        return this.position;
    }

    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof MarkerOptions2) {
                MarkerOptions2 that = (MarkerOptions2)other;
                // Intrinsics.areEqual lets both positions be null; alpha is compared with
                // Float.compare, so NaN equals NaN.
                if(this.iconResId == that.iconResId && Intrinsics.areEqual(this.position, that.position) && Float.compare(this.alpha, that.alpha) == 0) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public int hashCode() {
        // Computes (iconResId*31 + positionHash)*31 + alphaBits, with a null position hashing to
        // 0; iconResId 1, null position and alpha 0f give 31*31 = 961.
        int hash = this.iconResId;
        int positionHash;
        if(this.position != null) {
            positionHash = this.position.hashCode();
        } else {
            positionHash = 0;
        }

        hash *= 31;
        positionHash += hash;
        hash = Float.floatToIntBits(this.alpha);
        return positionHash * 31 + hash;
    }

    public String toString() {
        return "YoMarkerOptions(iconResId=" + this.iconResId + ", position=" + this.position + ", alpha=" + this.alpha + ")";
    }
}
