/*
 * Holds the result of one DayTimeCalculator.computeState call: the horizon positions of the sun
 * and the moon, and the lit fraction (1 + cos phaseAngle) / 2.
 */
package rs.lib.astro;

/**
 * The sun and the moon in the sky of a place at one time. phase is the lit fraction of the moon's
 * disc, from 0 (new moon) to 1 (full moon).
 */
public class SunMoonState {
    public AstroPoint sunPosition;
    public AstroPoint moon;
    public double phase;

    public SunMoonState(AstroPoint sunPosition, AstroPoint moon, double phase) {
        this.sunPosition = sunPosition;
        this.moon = moon;
        this.phase = phase;
    }
}
