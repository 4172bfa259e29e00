/*
 * Holds one step of a daily schedule: the fractional hour the step starts at and the value it
 * sets, both fixed once constructed.
 */
package rs.lib.time;

/**
 * A point of a DailySchedule: from the local hour of the day (fractional, 7.5 is 7:30) on, the
 * schedule has the value until the next point.
 */
public class ScheduleEntry {
    public final float hour;
    public final String value;

    public ScheduleEntry(float hour, String value) {
        this.hour = hour;
        this.value = value;
    }
}
