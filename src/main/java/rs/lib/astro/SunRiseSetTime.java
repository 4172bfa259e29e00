/*
 * Carries the two times that computeSunRiseSetTime finds for one local day, already shifted from
 * GMT by the zone offset. The hour and text forms go through DateUtil, so a missing event shows as
 * DateUtil renders INVALID_TIME.
 */
package rs.lib.astro;

import rs.lib.time.DateUtil;

/**
 * Sunrise and sunset of one local day, as local times in ms. A time is 0 (DateUtil.INVALID_TIME)
 * when the event does not happen that day: both are 0 in polar night and in polar day.
 */
public class SunRiseSetTime {
    private final long sunrise;
    private final long sunset;

    public SunRiseSetTime(long sunrise, long sunset) {
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    public long getSunrise() {
        return sunrise;
    }

    public long getSunset() {
        return sunset;
    }

    /**
     * The local hour of the sunrise (7.5 is 7:30), NaN when there is none.
     */
    public double getRiseHour() {
        return DateUtil.hoursOfDay(sunrise);
    }

    public double getSetHour() {
        return DateUtil.hoursOfDay(sunset);
    }

    @Override
    public String toString() {
        return "sunrise=" + DateUtil.formatDate(sunrise) + ", sunset=" + DateUtil.formatDate(sunset);
    }
}
