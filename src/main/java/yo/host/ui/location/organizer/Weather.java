/*
 * Value holder for a temperature string, an icon resource id and an updated flag; equals, hashCode
 * and toString each use all three fields, so two instances match only when every field matches.
 */
package yo.host.ui.location.organizer;

import kotlin.jvm.internal.Intrinsics;

public final class Weather {
    private String temperature;
    private int iconResId;
    private final boolean isUpdated;

    public Weather(String temperature, int iconResId, boolean isUpdated) {
        this.temperature = temperature;
        this.iconResId = iconResId;
        this.isUpdated = isUpdated;
    }

    public final String getTemperature() {
        return this.temperature;
    }

    public final int getIconResId() {
        return this.iconResId;
    }

    public final boolean isUpdated() {
        return this.isUpdated;
    }

    public String toString() {
        return "Weather(temperature=" + this.temperature + ", iconResId=" + this.iconResId + ", isUpdated=" + this.isUpdated + ")";
    }

    public int hashCode() {
        // A null temperature counts as 0; for example null, icon 5 and updated true give (0 * 31 +
        // 5) * 31 + 1 = 156.
        int result = (this.temperature != null ? this.temperature.hashCode() : 0) * 31 + this.iconResId;
        return result * 31 + (this.isUpdated?1:0);
    }

    public boolean equals(Object object) {
        if (this != object) {
            if (object instanceof Weather) {
                Weather other = (Weather) object;
                // areEqual compares temperatures null-safely, so two null temperatures count as
                // equal.
                if (Intrinsics.areEqual(this.temperature, other.temperature) && this.iconResId == other.iconResId && this.isUpdated == other.isUpdated) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return true;
    }
}
