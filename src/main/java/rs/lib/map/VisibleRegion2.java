/*
 * Immutable snapshot of the map area on screen: a bounding box plus four corner coordinates, as
 * Projection2.getVisibleRegion returns. Equality and hashing are value-based over all five fields,
 * and any of them may be null, which equals only null and hashes to 0.
 */
package rs.lib.map;

import kotlin.jvm.internal.Intrinsics;

public final class VisibleRegion2 {
    private final LatLngBounds2 bounds;
    private final LatLng2 farRight;
    private final LatLng2 nearRight;
    private final LatLng2 nearLeft;
    private final LatLng2 farLeft;

    public VisibleRegion2(LatLngBounds2 bounds, LatLng2 farRight, LatLng2 nearRight, LatLng2 nearLeft, LatLng2 farLeft) {
        this.bounds = bounds;
        this.farRight = farRight;
        this.nearRight = nearRight;
        this.nearLeft = nearLeft;
        this.farLeft = farLeft;
    }

    public final LatLngBounds2 getBounds() {
        return this.bounds;
    }

    public final LatLng2 getFarRight() {
        return this.farRight;
    }

    public final LatLng2 getNearRight() {
        return this.nearRight;
    }

    public final LatLng2 getNearLeft() {
        return this.nearLeft;
    }

    public final LatLng2 getFarLeft() {
        return this.farLeft;
    }

    public boolean equals(Object other) {
        if(this != other) {
            if(other instanceof VisibleRegion2) {
                VisibleRegion2 that = (VisibleRegion2)other;
                // Every field must match, and null fields are handled by Intrinsics.areEqual.
                if(Intrinsics.areEqual(this.bounds, that.bounds) && Intrinsics.areEqual(this.farRight, that.farRight) && Intrinsics.areEqual(this.nearRight, that.nearRight) && Intrinsics.areEqual(this.nearLeft, that.nearLeft) && Intrinsics.areEqual(this.farLeft, that.farLeft)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    public int hashCode() {
        LatLngBounds2 boundsValue = this.bounds;
        // Starts at 0 because only the non-null branch below sets it; the other four hashes use
        // explicit else branches to the same effect.
        int farLeftHash = 0;
        int boundsHash;
        if(boundsValue != null) {
            boundsHash = boundsValue.hashCode();
        } else {
            boundsHash = 0;
        }

        LatLng2 corner = this.farRight;
        int farRightHash;
        if(corner != null) {
            farRightHash = corner.hashCode();
        } else {
            farRightHash = 0;
        }

        corner = this.nearRight;
        int nearRightHash;
        if(corner != null) {
            nearRightHash = corner.hashCode();
        } else {
            nearRightHash = 0;
        }

        corner = this.nearLeft;
        int nearLeftHash;
        if(corner != null) {
            nearLeftHash = corner.hashCode();
        } else {
            nearLeftHash = 0;
        }

        corner = this.farLeft;
        if(corner != null) {
            farLeftHash = corner.hashCode();
        }

        // The usual 31-multiplier fold in field order bounds, farRight, nearRight, nearLeft,
        // farLeft; with every field null the result is 0.
        return (((boundsHash * 31 + farRightHash) * 31 + nearRightHash) * 31 + nearLeftHash) * 31 + farLeftHash;
    }

    public String toString() {
        // Prints each field's own toString, so null fields appear as null.
        return "YoVisibleRegion(bounds=" + this.bounds + ", farRight=" + this.farRight + ", nearRight=" + this.nearRight + ", nearLeft=" + this.nearLeft + ", farLeft=" + this.farLeft + ")";
    }
}
