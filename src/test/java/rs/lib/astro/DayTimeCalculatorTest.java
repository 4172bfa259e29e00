/*
 * Plain JUnit tests of DayTimeCalculator against known sun and moon events. They check sunrise and
 * sunset hours for London and Sydney to within two minutes, and that Tromsø has none in polar day
 * or night. They also check the sun's noon position and the moon phase at full moon, new moon and
 * first quarter. computeSunRiseSetTime takes the UTC start of a day and the place's offset in
 * hours, and its rise and set hours are in that local time.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;

import rs.lib.geo.EarthPosition;
import rs.lib.time.DateUtil;

public class DayTimeCalculatorTest {
    /**
     * Latitude then longitude in degrees; negative latitude is south, negative longitude is west.
     */
    private static final EarthPosition LONDON = new EarthPosition(51.5074, -0.1278);
    private static final EarthPosition SYDNEY = new EarthPosition(-33.8688, 151.2093);
    private static final EarthPosition TROMSO = new EarthPosition(69.6492, 18.9553);

    private static long utc(String text) {
        // Instant.parse needs the full ISO form with a trailing Z, which riseSet supplies by
        // appending T00:00:00Z.
        return Instant.parse(text).toEpochMilli();
    }

    private static SunRiseSetTime riseSet(EarthPosition place, String date, float timeZone) {
        return new DayTimeCalculator().computeSunRiseSetTime(place, utc(date + "T00:00:00Z"), timeZone);
    }

    @Test
    public void sunriseAndSunsetMatchPublishedLocalTimes() {
        // London, 21 June 2020, BST: sunrise 04:43, sunset 21:21.
        SunRiseSetTime london = riseSet(LONDON, "2020-06-21", 1);
        // Hours are fractional: 4 + 43/60 ≈ 4.717, with a tolerance of 2/60 ≈ 0.033 h, two
        // minutes.
        assertEquals(4 + 43 / 60.0, london.getRiseHour(), 2 / 60.0);
        assertEquals(21 + 21 / 60.0, london.getSetHour(), 2 / 60.0);
        // The sunrise instant must fall on the requested day, as DateUtil.dayStart reports it.
        assertEquals(utc("2020-06-21T00:00:00Z"), DateUtil.dayStart(london.getSunrise()));
        // Sydney, 21 June 2021, AEST: sunrise 07:00, sunset 16:53.
        SunRiseSetTime sydney = riseSet(SYDNEY, "2021-06-21", 10);
        assertEquals(7.0, sydney.getRiseHour(), 2 / 60.0);
        assertEquals(16 + 53 / 60.0, sydney.getSetHour(), 2 / 60.0);
    }

    @Test
    public void polarDayAndNightHaveNoSunriseOrSunset() {
        SunRiseSetTime summer = riseSet(TROMSO, "2021-06-21", 2);
        // Offset 2 in summer and 1 in winter: the summer and standard time there.
        SunRiseSetTime winter = riseSet(TROMSO, "2021-12-21", 1);
        // INVALID_TIME marks the missing event, both under the midnight sun and in polar night.
        assertEquals(DateUtil.INVALID_TIME, summer.getSunrise());
        assertEquals(DateUtil.INVALID_TIME, summer.getSunset());
        assertEquals(DateUtil.INVALID_TIME, winter.getSunrise());
        assertEquals(DateUtil.INVALID_TIME, winter.getSunset());

        DayTimeCalculator calculator = new DayTimeCalculator();
        // 22:45 UTC is shortly after local midnight in summer, yet the sun stays above the
        // horizon; near winter noon it stays below.
        calculator.setTime(utc("2021-06-21T22:45:00Z"));
        assertTrue(calculator.getSunPosition(TROMSO).elevation > 0);
        calculator.setTime(utc("2021-12-21T10:45:00Z"));
        assertTrue(calculator.getSunPosition(TROMSO).elevation < 0);
    }

    @Test
    public void sunStandsSouthAtNoonAndMoonPhaseFollowsTheMonth() {
        DayTimeCalculator calculator = new DayTimeCalculator();
        // 12:02 UTC is close to solar noon at London's longitude, when the sun stands due south.
        calculator.setTime(utc("2020-06-21T12:02:00Z"));
        AstroPoint sun = calculator.getSunPosition(LONDON);
        // 90 - latitude + declination (23.44) at the June solstice.
        assertEquals(61.93, sun.elevation, 0.2);
        assertEquals(180, sun.azimuth, 2);

        calculator.setTime(utc("2021-01-28T19:16:00Z"));
        // The three times are a full moon, a new moon and a first quarter. On this scale phase is
        // 1 at full, 0 at new and 0.5 at first quarter, and the quarter gets a wider tolerance.
        assertEquals(1, calculator.computeState(LONDON).phase, 0.01);
        calculator.setTime(utc("2021-01-13T05:00:00Z"));
        assertEquals(0, calculator.computeState(LONDON).phase, 0.01);
        calculator.setTime(utc("2021-01-20T21:02:00Z"));
        assertEquals(0.5, calculator.computeState(LONDON).phase, 0.02);
    }
}
