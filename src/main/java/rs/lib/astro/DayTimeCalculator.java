/*
 * Works out where the sun and the moon stand in the sky of a place, and when the sun rises and
 * sets there. Sun and Moon turn a GMT time into Julian centuries and then into declination and
 * right ascension, and toHorizon converts an hour angle and a declination into azimuth and
 * elevation. The position queries read the time given to setTime, so setTime must be called first.
 * The rise and set search ignores that time and works from the day it is passed, refining solar
 * noon and then each event over several passes.
 */
package rs.lib.astro;

import rs.lib.geo.EarthPosition;
import rs.lib.time.DateUtil;

/**
 * Positions of the sun and the moon, and the sunrise and sunset, for a place and a GMT time.
 * The sun follows the NOAA solar calculator (after Meeus, "Astronomical Algorithms"); the moon
 * follows Meeus' low-precision lunar theory (main terms only, about 0.5 degrees).
 */
public class DayTimeCalculator {
    private static final double RAD = Math.PI / 180;
    private static final double MS_PER_DAY = 86400000.0;
    /** Sunrise and sunset are when the sun's upper limb touches the horizon, with refraction. */
    private static final double RISE_SET_ELEVATION = -0.833;
    /**
     * Mean sun-earth distance in km, weighed against the moon's distance to get the moon's phase
     * angle.
     */
    private static final double SUN_DISTANCE_KM = 149598000;

    private long time;

    /**
     * The GMT time (ms) that the positions are computed for.
     */
    public void setTime(long gmt) {
        time = gmt;
    }

    public AstroPoint getSunPosition(EarthPosition position) {
        Sun sun = new Sun(time);
        return toHorizon(sun.hourAngle(time, position.getLongitude()), sun.declination, position.getLatitude());
    }

    public SunMoonState computeState(EarthPosition position) {
        Sun sun = new Sun(time);
        AstroPoint sunPosition = toHorizon(sun.hourAngle(time, position.getLongitude()), sun.declination, position.getLatitude());
        Moon moon = new Moon(time);
        // The moon's hour angle is local sidereal time (Greenwich sidereal time plus east
        // longitude) minus its right ascension; the sun's hour angle comes from true solar time
        // instead.
        double hourAngle = siderealTime(time) + position.getLongitude() - moon.rightAscension;
        AstroPoint moonPosition = toHorizon(hourAngle, moon.declination, position.getLatitude());

        // The angle sun-earth-moon gives the moon's phase angle, and the lit fraction from it.
        double elongation = Math.acos(Math.sin(sun.declination * RAD) * Math.sin(moon.declination * RAD)
                + Math.cos(sun.declination * RAD) * Math.cos(moon.declination * RAD) * Math.cos((sun.rightAscension - moon.rightAscension) * RAD));
        // The elongation comes from acos, so it lies in 0..pi and its sine is never negative;
        // atan2 then gives a phase angle of 0 to 180 degrees.
        double phaseAngle = Math.atan2(SUN_DISTANCE_KM * Math.sin(elongation), moon.distance - SUN_DISTANCE_KM * Math.cos(elongation));
        // A phase angle of 0 gives (1 + 1) / 2 = 1, 90 degrees gives 0.5, and 180 degrees gives 0.
        double lit = (1 + Math.cos(phaseAngle)) / 2;
        return new SunMoonState(sunPosition, moonPosition, lit);
    }

    /**
     * Sunrise and sunset of the local day that starts at localDayStart (local time in ms, as
     * DateUtil keeps it) at a place whose time zone is timeZone hours from GMT.
     */
    public SunRiseSetTime computeSunRiseSetTime(EarthPosition position, long localDayStart, float timeZone) {
        // A zone of 3 gives 10800000 ms, and 5.5 gives 19800000 ms.
        long zoneMs = (long) (timeZone * 3600000L);
        // Moves the local midnight to its GMT instant: at zone +3, local midnight is 21:00 GMT of
        // the day before.
        long dayStart = DateUtil.dayStart(localDayStart) - zoneMs;
        long dayEnd = dayStart + 86400000L;
        // The search starts at local 12:00 so that solarNoon settles on the noon of this day
        // rather than a neighbouring one.
        long noon = solarNoon(dayStart + 43200000L, position.getLongitude());
        long rise = riseOrSet(noon, position, -1);
        long set = riseOrSet(noon, position, 1);
        // An event outside this local day, such as a sunset after local midnight at high latitude,
        // counts as none.
        if (rise < dayStart || rise >= dayEnd) rise = DateUtil.INVALID_TIME;
        if (set < dayStart || set >= dayEnd) set = DateUtil.INVALID_TIME;
        // Only real times are shifted back to local, so INVALID_TIME stays recognisable.
        return new SunRiseSetTime(rise == DateUtil.INVALID_TIME ? rise : rise + zoneMs, set == DateUtil.INVALID_TIME ? set : set + zoneMs);
    }

    /**
     * The GMT time of the solar noon next to the given time.
     */
    private static long solarNoon(long near, double longitude) {
        long t = near;
        // Each pass moves t back by the hour angle as a share of a day, so 15 degrees is one hour.
        // normalize180 makes it step to the nearest noon: 350 degrees becomes -10, and t moves 40
        // minutes forward rather than 23 h 20 min back.
        for (int i = 0; i < 3; i++) {
            double hourAngle = normalize180(new Sun(t).hourAngle(t, longitude));
            t -= (long) (hourAngle / 360 * MS_PER_DAY);
        }
        return t;
    }

    /**
     * The sunrise (side -1) or sunset (side 1) around the given solar noon; INVALID_TIME when the
     * sun does not cross the horizon that day.
     */
    private static long riseOrSet(long noon, EarthPosition position, int side) {
        double latitude = position.getLatitude() * RAD;
        long t = noon;
        // Each pass takes the declination at the latest estimate of the event and the solar noon
        // near it, so the result follows the sun's motion over the half day.
        for (int i = 0; i < 4; i++) {
            Sun sun = new Sun(t);
            double declination = sun.declination * RAD;
            // The rise and set hour angle: at the equator with declination 0 this is sin(-0.833
            // deg), about -0.0145, so H is about 90.83 degrees, 6 h 3 min on each side of noon.
            double cosHourAngle = (Math.sin(RISE_SET_ELEVATION * RAD) - Math.sin(latitude) * Math.sin(declination))
                    / (Math.cos(latitude) * Math.cos(declination));
            // Above 1 the sun stays below the rise line all day; below -1 it stays above it.
            if (cosHourAngle > 1 || cosHourAngle < -1) return DateUtil.INVALID_TIME;
            double hourAngle = Math.acos(cosHourAngle) / RAD;
            long localNoon = solarNoon(t, position.getLongitude());
            t = localNoon + side * (long) (hourAngle / 360 * MS_PER_DAY);
        }
        return t;
    }

    private static AstroPoint toHorizon(double hourAngle, double declination, double latitude) {
        double h = hourAngle * RAD;
        double d = declination * RAD;
        double phi = latitude * RAD;
        double elevation = Math.asin(Math.sin(phi) * Math.sin(d) + Math.cos(phi) * Math.cos(d) * Math.cos(h));
        // atan2 gives the azimuth from south toward west, and adding 180 counts it from north. On
        // the meridian (h = 0), with the object south of the zenith, it is atan2(0, positive) = 0,
        // so 180, due south.
        double azimuth = Math.atan2(Math.sin(h), Math.cos(h) * Math.sin(phi) - Math.tan(d) * Math.cos(phi)) / RAD + 180;
        return new AstroPoint(normalize360(azimuth), elevation / RAD);
    }

    private static double julianCenturies(long gmt) {
        // gmt / MS_PER_DAY counts days since the Unix epoch, adding 2440587.5 gives the Julian
        // day, and subtracting 2451545.0 counts from J2000. For gmt = 0 this is -10957.5 / 36525 =
        // -0.3 centuries.
        return (gmt / MS_PER_DAY + 2440587.5 - 2451545.0) / 36525;
    }

    /**
     * Greenwich mean sidereal time in degrees.
     */
    private static double siderealTime(long gmt) {
        // The same count from J2000, but kept in days to match the sidereal rate of about 360.9856
        // degrees per day.
        double d = gmt / MS_PER_DAY + 2440587.5 - 2451545.0;
        return normalize360(280.46061837 + 360.98564736629 * d);
    }

    private static double normalize360(double degrees) {
        // Java's % keeps the sign of the dividend: -30 % 360 is -30, which is lifted to 330.
        double result = degrees % 360;
        return result < 0 ? result + 360 : result;
    }

    private static double normalize180(double degrees) {
        double result = normalize360(degrees);
        // 190 becomes -170 and exactly 180 becomes -180, so results lie in -180 up to but not
        // including 180.
        return result >= 180 ? result - 360 : result;
    }

    /**
     * The sun at a time: declination and right ascension in degrees, equation of time in minutes.
     */
    private static class Sun {
        final double declination;
        final double rightAscension;
        final double equationOfTime;

        Sun(long gmt) {
            double t = julianCenturies(gmt);
            double meanLongitude = normalize360(280.46646 + t * (36000.76983 + t * 0.0003032));
            double meanAnomaly = 357.52911 + t * (35999.05029 - 0.0001537 * t);
            double eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t);
            double m = meanAnomaly * RAD;
            double center = Math.sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t))
                    + Math.sin(2 * m) * (0.019993 - 0.000101 * t) + Math.sin(3 * m) * 0.000289;
            // Longitude of the moon's ascending node, which drives the nutation and aberration
            // corrections to longitude and obliquity.
            double omega = (125.04 - 1934.136 * t) * RAD;
            double apparentLongitude = (meanLongitude + center - 0.00569 - 0.00478 * Math.sin(omega)) * RAD;
            // 23 deg 26 min 21.448 sec less a slow drift in arcseconds; the nested divisions by 60
            // turn seconds and minutes into degrees.
            double meanObliquity = 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60;
            double obliquity = (meanObliquity + 0.00256 * Math.cos(omega)) * RAD;
            declination = Math.asin(Math.sin(obliquity) * Math.sin(apparentLongitude)) / RAD;
            rightAscension = normalize360(Math.atan2(Math.cos(obliquity) * Math.sin(apparentLongitude), Math.cos(apparentLongitude)) / RAD);

            double y = Math.tan(obliquity / 2) * Math.tan(obliquity / 2);
            double l0 = meanLongitude * RAD;
            // 4 / RAD turns radians into degrees and multiplies by 4 minutes of time per degree,
            // so the result is in minutes.
            equationOfTime = 4 / RAD * (y * Math.sin(2 * l0) - 2 * eccentricity * Math.sin(m)
                    + 4 * eccentricity * y * Math.sin(m) * Math.cos(2 * l0)
                    - 0.5 * y * y * Math.sin(4 * l0) - 1.25 * eccentricity * eccentricity * Math.sin(2 * m));
        }

        /**
         * The sun's hour angle in degrees at a place of the given longitude: 0 at solar noon,
         * negative before it.
         */
        double hourAngle(long gmt, double longitude) {
            // Minutes into the GMT day; adding a day before the second % keeps times before the
            // epoch in 0..1440.
            double minutes = (gmt % 86400000L + 86400000L) % 86400000L / 60000.0;
            double trueSolarMinutes = minutes + equationOfTime + 4 * longitude;
            // True solar noon, 720 minutes, gives 0. At 15 degrees east, with an equation of time
            // of 0, 11:00 GMT gives 660 + 60 = 720, so 0.
            return trueSolarMinutes / 4 - 180;
        }
    }

    /**
     * The moon at a time: declination and right ascension in degrees, distance in km.
     */
    private static class Moon {
        final double declination;
        final double rightAscension;
        final double distance;

        Moon(long gmt) {
            double t = julianCenturies(gmt);
            // These arguments grow far past 360 degrees over the centuries, but sine and cosine
            // need no normalising.
            double meanLongitude = 218.3164477 + 481267.88123421 * t;
            double elongation = (297.8501921 + 445267.1114034 * t) * RAD;
            double sunAnomaly = (357.5291092 + 35999.0502909 * t) * RAD;
            double moonAnomaly = (134.9633964 + 477198.8675055 * t) * RAD;
            double latitudeArgument = (93.2720950 + 483202.0175233 * t) * RAD;

            double longitude = meanLongitude
                    + 6.288774 * Math.sin(moonAnomaly)
                    + 1.274027 * Math.sin(2 * elongation - moonAnomaly)
                    + 0.658314 * Math.sin(2 * elongation)
                    + 0.213618 * Math.sin(2 * moonAnomaly)
                    - 0.185116 * Math.sin(sunAnomaly)
                    - 0.114332 * Math.sin(2 * latitudeArgument)
                    + 0.058793 * Math.sin(2 * elongation - 2 * moonAnomaly)
                    + 0.057066 * Math.sin(2 * elongation - sunAnomaly - moonAnomaly)
                    + 0.053322 * Math.sin(2 * elongation + moonAnomaly)
                    + 0.045758 * Math.sin(2 * elongation - sunAnomaly);
            double latitude = 5.128122 * Math.sin(latitudeArgument)
                    + 0.280602 * Math.sin(moonAnomaly + latitudeArgument)
                    + 0.277693 * Math.sin(moonAnomaly - latitudeArgument)
                    + 0.173237 * Math.sin(2 * elongation - latitudeArgument);
            distance = 385000.56
                    - 20905.355 * Math.cos(moonAnomaly)
                    - 3699.111 * Math.cos(2 * elongation - moonAnomaly)
                    - 2955.968 * Math.cos(2 * elongation)
                    - 569.925 * Math.cos(2 * moonAnomaly);

            double obliquity = (23.439291 - 0.0130042 * t) * RAD;
            double l = longitude * RAD;
            double b = latitude * RAD;
            // Turns ecliptic longitude and latitude into equatorial coordinates with the mean
            // obliquity.
            declination = Math.asin(Math.sin(b) * Math.cos(obliquity) + Math.cos(b) * Math.sin(obliquity) * Math.sin(l)) / RAD;
            rightAscension = normalize360(Math.atan2(Math.sin(l) * Math.cos(obliquity) - Math.tan(b) * Math.sin(obliquity), Math.cos(l)) / RAD);
        }
    }
}
